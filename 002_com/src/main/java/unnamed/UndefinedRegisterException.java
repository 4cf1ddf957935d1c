package unnamed;

import org.dom4j.Element;

public class UndefinedRegisterException extends Exception {

  private static final long serialVersionUID = 3485025118847669575L;

  public UndefinedRegisterException(Element parent, String attribute,
      String allowedValue) {
    super(buildMessage(parent, attribute, allowedValue));
  }

  private final static String buildMessage(Element parent, String attributeValue, String rightFormat) {
    StringBuilder sb = new StringBuilder();
    sb.append("Undefined register ").append(attributeValue).append(
        "' under the Element '").append(parent.getUniquePath()).append(
        "'.\nReason:").append(rightFormat);
    return sb.toString();

  }
}
