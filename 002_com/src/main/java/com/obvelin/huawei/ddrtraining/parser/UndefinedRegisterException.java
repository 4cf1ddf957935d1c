/*
 * Checked exception for a register name reported as undefined under a dom4j element. Its message
 * combines the register name, the element's unique path and, on a new line, a reason supplied by
 * the caller.
 */
package com.obvelin.huawei.ddrtraining.parser;

import org.dom4j.Element;

public class UndefinedRegisterException extends Exception {

  private static final long serialVersionUID = 3485025118847669575L;

  public UndefinedRegisterException(Element parent, String registerName,
      String reason) {
    super(buildMessage(parent, registerName, reason));
  }

  private final static String buildMessage(Element parent, String registerName, String reason) {
    StringBuilder sb = new StringBuilder();
    sb.append("Undefined register ").append(registerName).append(
        "' under the Element '").append(parent.getUniquePath()).append(
        "'.\nReason:").append(reason);
    return sb.toString();

  }
}
