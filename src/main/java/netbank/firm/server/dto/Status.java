/*
 * JAXB view of a reply's STATUS element, read through field access.
 */
package netbank.firm.server.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * STATUS of a reply; CODE 0 is success.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Status {
  @XmlElement(name = "CODE")
  private String code;

  @XmlElement(name = "SEVERITY")
  private String severity;

  @XmlElement(name = "MESSAGE")
  private String message;

  /**
   * Only the exact text 0 counts as success; a null, blank or 00 code is a failure.
   */
  public boolean isSuccess() {
    return "0".equals(code);
  }

  public String getMessage() {
    return message;
  }
}
