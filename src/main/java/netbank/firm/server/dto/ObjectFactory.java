/*
 * Gives JAXB no-argument factory methods for the DTOs in this package. A context built on this
 * package can then create these types while it binds XML.
 */
package netbank.firm.server.dto;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
  public SignOnRequest createLoginRequest() {
    return new SignOnRequest();
  }

  public Status createStatus() {
    return new Status();
  }

  public QueryDcConfigRequestBean createQueryDcConfigRequestBean() {
    return new QueryDcConfigRequestBean();
  }

  public QueryDcConfigResponseBean createQueryDcConfigResponseBean() {
    return new QueryDcConfigResponseBean();
  }

  public ResponseBean createResponseBean() {
    return new ResponseBean<>();
  }
}
