/*
 * Checked exception for a required attribute that is absent from a dom4j element. Its message
 * quotes the attribute name and the element's unique path, so the failing place in the document
 * can be found.
 */
package com.obvelin.huawei.ddrtraining.parser;

import org.dom4j.Element;

public class MissingAttributeException extends Exception {

  private static final long serialVersionUID = 7149163503437975799L;

  public MissingAttributeException(Element parent, String attribute) {
    super(buildMessage(parent, attribute));
  }

  private final static String buildMessage(Element parent, String attributeName) {
    StringBuilder sb = new StringBuilder();
    sb.append("Can not find the Attribute '").append(attributeName).append(
        "' under the Element '").append(parent.getUniquePath()).append("'.");
    return sb.toString();
  }
}
