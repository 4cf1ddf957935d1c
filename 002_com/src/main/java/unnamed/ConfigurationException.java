package unnamed;

/**
 * 配置异常
 */
public class ConfigurationException extends Exception {

  private static final long serialVersionUID = -3941697296062274857L;

  public ConfigurationException() {
    super();
  }

  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConfigurationException(String message) {
    super(message);
  }

  public ConfigurationException(Throwable cause) {
    super(cause);
  }
}
