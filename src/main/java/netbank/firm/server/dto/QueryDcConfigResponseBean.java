/*
 * Binds the configuration query reply, which carries a transaction id, a status and a body with
 * two SM2 public key coordinates. ConfigService unmarshals it from the first DCCONFIGQUERYTRNRS
 * element it finds. It rejects the reply if the status or body is missing, or if the status does
 * not report success.
 */
package netbank.firm.server.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Config query response, found by tag name anywhere in the reply by BaseService.extractResponse.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "DCCONFIGQUERYTRNRS")
public class QueryDcConfigResponseBean {
  @XmlElement(name = "TRNUID")
  private String trnuid;

  /**
   * ConfigService treats a null status as a failed query and otherwise throws the status message
   * when isSuccess is false.
   */
  @XmlElement(name = "STATUS")
  private Status status;

  @XmlElement(name = "RSBODY")
  private ResponseBody responseBody;

  /**
   * The empty type name makes this an anonymous nested XML type, so it binds only as the content
   * of RSBODY.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class ResponseBody {
    /**
     * The two coordinates are kept as the raw text of their elements. Nothing here parses or
     * checks them.
     */
    @XmlElement(name = "SM2_PUBLIC_KEY_X")
    private String sm2PublicKeyX;

    @XmlElement(name = "SM2_PUBLIC_KEY_Y")
    private String sm2PublicKeyY;

    public String getSm2PublicKeyX() {
      return sm2PublicKeyX;
    }

    public void setSm2PublicKeyX(String sm2PublicKeyX) {
      this.sm2PublicKeyX = sm2PublicKeyX;
    }

    public String getSm2PublicKeyY() {
      return sm2PublicKeyY;
    }

    public void setSm2PublicKeyY(String sm2PublicKeyY) {
      this.sm2PublicKeyY = sm2PublicKeyY;
    }
  }

  public String getTrnuid() {
    return trnuid;
  }

  public void setTrnuid(String trnuid) {
    this.trnuid = trnuid;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public ResponseBody getResponseBody() {
    return responseBody;
  }

  public void setResponseBody(ResponseBody responseBody) {
    this.responseBody = responseBody;
  }

  public static String tagName() {
    return "DCCONFIGQUERYTRNRS";
  }
}
