/*
 * Body of the configuration query request, marshalled by field under the root element
 * DCCONFIGQUERYTRNRQ. ConfigService fills all three fields and places it inside the securities
 * block of RequestBean.
 */
package netbank.firm.server.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "DCCONFIGQUERYTRNRQ")
public class QueryDcConfigRequestBean {
  /**
   * ConfigService sets this to the current epoch milliseconds as text.
   */
  @XmlElement(name = "TRNUID")
  private String trnuId;

  @XmlElement(name = "CURRENT_VERSION")
  private String currentVersion;

  /**
   * Holds the numeric system type code from ContentUtil, converted to a string.
   */
  @XmlElement(name = "SYSTEM_TYPE")
  private String systemType;

  public String getTrnuId() {
    return trnuId;
  }

  public void setTrnuId(String trnuId) {
    this.trnuId = trnuId;
  }

  public String getCurrentVersion() {
    return currentVersion;
  }

  public void setCurrentVersion(String currentVersion) {
    this.currentVersion = currentVersion;
  }

  public String getSystemType() {
    return systemType;
  }

  public void setSystemType(String systemType) {
    this.systemType = systemType;
  }
}
