/*
 * JAXB bean for the SONRQ sign-on element, with setters only. Field access maps each private field
 * to the element named in its annotation. An unset field stays null, and JAXB leaves its element
 * out.
 */
package netbank.firm.server.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sign-on block of a request, marshalled inside SIGNONMSGSRQV1 by RequestBean.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "SONRQ")
public class SignOnRequest {
  @XmlElement(name = "DTCLIENT")
  private String clientDateTime;

  @XmlElement(name = "CID")
  private String ncid;

  @XmlElement(name = "APPID")
  private String appId;

  @XmlElement(name = "APPVER")
  private String appVersion;

  @XmlElement(name = "GENUSERKEY")
  private String generateKey;

  @XmlElement(name = "USERID")
  private String userId;

  @XmlElement(name = "USERKEY")
  private String userKey;

  /**
   * The text of this element is what ContentUtil.encryptPassword replaces with {SM2} and hex
   * ciphertext in the marshalled text.
   */
  @XmlElement(name = "USERPASS")
  private String password;

  public void setClientDateTime(String clientDateTime) {
    this.clientDateTime = clientDateTime;
  }

  public void setNcid(String ncid) {
    this.ncid = ncid;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public void setGenerateKey(String generateKey) {
    this.generateKey = generateKey;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setUserKey(String userKey) {
    this.userKey = userKey;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
