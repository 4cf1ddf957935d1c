/*
 * Checked exception for an XML attribute under a dom4j element whose value is not accepted. Its
 * message names the attribute, gives the element's unique path and ends with the caller's
 * allowed-value text.
 */
package com.obvelin.huawei.ddrtraining.parser;

import org.dom4j.Element;

public class InvalidValueException extends Exception {

  private static final long serialVersionUID = -6611694058029711784L;

  public InvalidValueException(Element parent, String attribute,
      String allowedValue) {
    super(buildMessage(parent, attribute, allowedValue));
  }

  private final static String buildMessage(Element parent, String attributeName, String rightFormat) {
    StringBuilder sb = new StringBuilder();
    sb.append("Invalid value of Attribute '").append(attributeName).append(
        "' under the Element '").append(parent.getUniquePath()).append("'.")
        .append(rightFormat);
    return sb.toString();

  }
}
