/*
 * Sends one configuration query to the bank server and returns the reply body holding the SM2
 * public key. It builds the sign-on and query XML, then opens a channel on a new single-thread
 * event loop. It attaches a response handler tied to a promise, writes the HTTP request, and
 * blocks until the promise completes. The reply text is read from a channel attribute and
 * unmarshalled. The event loop is always shut down, and every failure reaches the caller as one
 * generic exception.
 */
package netbank.firm.server.service;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.util.AttributeKey;

import java.net.URI;

import netbank.firm.dispatch.CibDispatcher;
import netbank.firm.handler.CibOnlineServerBackendHandler;
import netbank.firm.handler.DcfirmChannelPromise;
import netbank.firm.server.dto.QueryDcConfigRequestBean;
import netbank.firm.server.dto.QueryDcConfigResponseBean;
import netbank.firm.server.dto.RequestBean;
import netbank.firm.util.CibProfile;
import netbank.firm.util.Constant;
import netbank.firm.util.ContentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigService extends BaseService {
  private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

  public static QueryDcConfigResponseBean.ResponseBody queryConfig(CibProfile profile) throws Exception {
    try {
      RequestBean<QueryDcConfigRequestBean> requestBean = new RequestBean<>();
      requestBean.setSignOn(getCommonSignOn(profile));

      QueryDcConfigRequestBean requestBody = new QueryDcConfigRequestBean();
      requestBody.setCurrentVersion(Constant.CLIENT_VERSION_SHORT);
      requestBody.setSystemType(ContentUtil.getSystemTypeCode() + "");
      // The transaction id is the current time in milliseconds. Two calls in the same millisecond
      // would share an id.
      requestBody.setTrnuId(System.currentTimeMillis() + "");
      requestBean.setRequestBody(requestBody);

      String requestBodyXml = requestBean.toXmlString();
      log.info("queryConfig request:{}",requestBodyXml);

      // Each call owns its event loop group. The finally block shuts it down whether the query
      // succeeds or throws.
      NioEventLoopGroup group = new NioEventLoopGroup(1);
      try {
          Channel channel = CibDispatcher.connectRemoteServer(group, profile);
          DefaultFullHttpRequest fullHttpRequest = ContentUtil.buildRequestBean(requestBodyXml, new URI(profile.getServiceUrl()), profile);
          // Marks the request as one that does not need a logged-in session.
          fullHttpRequest.headers().set("No-Login", "true");
          DcfirmChannelPromise promise = new DcfirmChannelPromise(channel);
          // The handler is added before the write so the reply cannot arrive before anything is
          // listening for it.
          channel.pipeline().addLast("responseHandler", new CibOnlineServerBackendHandler(profile, promise));
          // A failed write is sent into the pipeline as an exception, where it is handled instead
          // of being silently dropped.
          channel.writeAndFlush(fullHttpRequest).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
          //等待响应
          promise.sync();
          if (!promise.isSuccess()) {
            throw new Exception(promise.cause());
          }
          // The reply text is read from this channel attribute by name once the promise has
          // completed.
          AttributeKey<String> ak = AttributeKey.valueOf("RESPONSE_CONTENT_KEY");
          String response = channel.attr(ak).get();
          log.info("响应报文[\r\n" + response + "\r\n]");
          QueryDcConfigResponseBean responseBean = extractResponse(response, QueryDcConfigResponseBean.tagName(), QueryDcConfigResponseBean.class);
          // A missing element, body or status all give the same generic error, so callers cannot
          // tell these cases apart.
          if (responseBean == null || responseBean.getResponseBody() == null || responseBean.getStatus() == null) {
            throw new Exception("查询配置失败，请稍后重试");
          }
          if (!responseBean.getStatus().isSuccess()) {
            throw new Exception(responseBean.getStatus().getMessage());
          }
          return responseBean.getResponseBody();
      } catch (Exception e) {
        log.error("发生错误.\r\nerror:" + e.getMessage());
        throw e;
      } finally {
        group.shutdownGracefully();
      }
    } catch (Exception e) {
      log.error("queryConfig error: ", e);
      throw new Exception("查询配置失败，请稍后重试");
    }
  }
}
