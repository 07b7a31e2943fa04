/*
 * Completes the supplied promise with the result of one HTTP response. A status of 300 or above
 * fails it with an HttpResponseException. Otherwise the body is decoded as GBK and stored in the
 * channel attribute RESPONSE_CONTENT_KEY before the promise succeeds, so a caller woken by the
 * promise can then read the attribute.
 */
package netbank.firm.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.AttributeKey;

import java.nio.charset.Charset;

import netbank.firm.util.CibProfile;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CibOnlineServerBackendHandler extends SimpleChannelInboundHandler<FullHttpResponse> {
    private static Logger log = LoggerFactory.getLogger(CibOnlineServerBackendHandler.class);

    private CibProfile profile;

    private DcfirmChannelPromise promise;

    public CibOnlineServerBackendHandler(final CibProfile profile, final DcfirmChannelPromise promise){
        this.profile = profile;
        this.promise = promise;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) {
        HttpResponseStatus status = msg.status();
        // Redirects (3xx) are treated as failures, not followed.
        if(status.code() >= 300) {
            this.promise.setFailure(new HttpResponseException(status.code(), status.reasonPhrase()));
            return;
        }

        ByteBuf content = msg.content();
        // The bytes are copied out because SimpleChannelInboundHandler by default releases the
        // message once channelRead0 returns.
        byte[] cont = new byte[content.readableBytes()];
        content.readBytes(cont);
        String response = new String(cont, Charset.forName("GBK"));
        AttributeKey<String> ak = AttributeKey.valueOf("RESPONSE_CONTENT_KEY");
        // The attribute is set before setSuccess so a waiter woken by the promise sees the
        // content.
        ctx.channel().attr(ak).set(response);
        this.promise.setSuccess();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("CibOnlineServerBackendHandler exceptionCaught", cause);
        // The exception is logged and turned into a promise failure; it is not passed on to later
        // handlers.
        this.promise.setFailure(cause);
    }
}
