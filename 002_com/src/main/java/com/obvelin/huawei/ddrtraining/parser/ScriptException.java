/*
 * Checked exception for a training script that breaks a rule, such as a wrong root element or a
 * bad value-attribute combination.
 */
package com.obvelin.huawei.ddrtraining.parser;

/**
 * 配置异常
 */
public class ScriptException extends Exception {

  private static final long serialVersionUID = -3941697296062274857L;

  public ScriptException() {
    super();
  }

  public ScriptException(String message, Throwable cause) {
    super(message, cause);
  }

  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(Throwable cause) {
    super(cause);
  }
}
