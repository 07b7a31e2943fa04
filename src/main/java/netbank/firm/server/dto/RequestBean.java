/*
 * Pairs a sign-on block with a typed request body and renders both as one request document.
 */
package netbank.firm.server.dto;

import javax.xml.bind.JAXBException;

import netbank.firm.util.XmlUtil;

public class RequestBean<T> {
  private SignOnRequest signOn;

  private T requestBody;

  public SignOnRequest getSignOn() {
    return signOn;
  }

  public void setSignOn(SignOnRequest signOn) {
    this.signOn = signOn;
  }

  public T getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(T requestBody) {
    this.requestBody = requestBody;
  }

  /**
   * Writes FOX as the outer element, with the sign-on XML in SIGNONMSGSRQV1 followed by the body
   * XML in SECURITIES_MSGSRQV1. XmlUtil.toXML is expected to emit each object's own root element,
   * such as DCCONFIGQUERYTRNRQ for the config body.
   */
  public String toXmlString() throws JAXBException {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("<FOX>")
            .append("<SIGNONMSGSRQV1>")
            .append(XmlUtil.toXML(signOn))
            .append("</SIGNONMSGSRQV1>")
            .append("<SECURITIES_MSGSRQV1>")
            .append(XmlUtil.toXML(requestBody))
            .append("</SECURITIES_MSGSRQV1>")
            .append("</FOX>");
    return stringBuilder.toString();
  }
}
