/*
 * Shared helpers for service classes. They build the common sign-on block sent with every request
 * and pull one typed element out of a raw XML reply.
 */
package netbank.firm.server.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import netbank.firm.server.dto.SignOnRequest;
import netbank.firm.util.CibProfile;
import netbank.firm.util.XmlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BaseService {
  private static final Logger log = LoggerFactory.getLogger(BaseService.class);

  /**
   * Parses the whole body, then unmarshals only the first element with the given tag, found at any
   * depth. It returns null when no such element exists. A parse failure throws instead.
   */
  protected static <T> T extractResponse(String body, String tagName, Class<T> clazz) throws Exception {
    Document document = XmlUtil.parse(body);
    NodeList nodeList = document.getElementsByTagName(tagName);
    if (nodeList != null && nodeList.getLength() > 0) {
      return XmlUtil.toObject(nodeList.item(0), clazz);
    }
    return null;
  }

  protected static SignOnRequest getCommonSignOn(CibProfile profile) {
    // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe. The
    // timestamp uses the default time zone, for example "2024-01-31 09:05:07".
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SignOnRequest request = new SignOnRequest();
    request.setClientDateTime(dateFormat.format(new Date()));
    request.setNcid(profile.getNcid());
    request.setAppId("YOUR_APP_ID");
    request.setAppVersion("1000");
    request.setGenerateKey("N");
    request.setUserId("xxx");
    request.setUserKey("xxx");
    request.setPassword("xxx");
    return request;
  }

}
