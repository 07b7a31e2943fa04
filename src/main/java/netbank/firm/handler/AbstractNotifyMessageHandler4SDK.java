/*
 * Receives a notification request on a Netty channel, answers it with a fixed acknowledgement,
 * requests that the connection close, and then passes the notification body to the subclass's
 * successHandler.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import netbank.firm.model.NotifyMessageRequest;
import netbank.firm.model.NotifyMessageResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户系统通用消息通知处理器SDK
 */
public abstract class AbstractNotifyMessageHandler4SDK extends SimpleChannelInboundHandler<NotifyMessageRequest> {

	protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

	/**
	 * 收到消息通知后的处理流程 留给用户自己实现
	 * 
	 * @param bodyXml
	 *            收到的通知消息内容
	 */
	public abstract void successHandler(String bodyXml);
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, NotifyMessageRequest msg) throws Exception {
		LOG.debug("客户系统收到消息通知。");
		
		NotifyMessageResponse response = new NotifyMessageResponse("how are you");
		ctx.writeAndFlush(response);
		// successHandler runs only after the reply has been written and the close requested; an
		// exception it throws propagates to exceptionCaught.
		ctx.close();
		successHandler(msg.getNotifyMessage());
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Failures are only logged here; the channel is not closed.
		LOG.error("客户系统接收消息失败："+cause.getMessage());
	}
}
