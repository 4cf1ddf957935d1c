/*
 * Checked exception for a child element that could not be found. Its message gives the missing
 * child's name and the unique path of the element that was searched.
 */
package com.obvelin.huawei.ddrtraining.parser;

import org.dom4j.Element;

public class MissingElementException extends Exception {

  private static final long serialVersionUID = -3975787387508341969L;

  public MissingElementException(Element element, String name) {
    super(buildMessage(element, name));
  }

  private final static String buildMessage(Element element, String subName) {
    StringBuilder sb = new StringBuilder();
    sb.append("Can not find the Element '").append(subName).append(
        "' in this path: '").append(element.getUniquePath()).append("'.");
    return sb.toString();
  }
}
