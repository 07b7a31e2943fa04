/*
 * Handles the first decoded message on a listening channel. A FileRequest installs a request-file
 * handler and a Request installs a notify-message handler; each is created by reflection from a
 * class name in SystemProperty and placed before "idleState". It then removes itself and passes
 * the message on, so the installed handler receives this message and every later one.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;

import netbank.firm.base.SystemProperty;
import netbank.firm.model.AbstractMessage;
import netbank.firm.model.FileRequest;
import netbank.firm.model.Request;
import netbank.firm.util.ReflectUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyTypeHandler extends
		SimpleChannelInboundHandler<AbstractMessage> {

	protected final Logger LOG = LoggerFactory.getLogger(getClass());

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, AbstractMessage msg)
			throws Exception {
		ChannelPipeline p = ctx.pipeline();
		//收到通知文件接收消息
		if (msg instanceof FileRequest) {
			String requestFileHandlerClassName = SystemProperty
					.getInstance().getProperty("notify.file.handler", true);
			// The configured class must extend AbstractRequestFileHandler4SDK, or this cast throws
			// ClassCastException.
			AbstractRequestFileHandler4SDK requestFileHandler = (AbstractRequestFileHandler4SDK) ReflectUtil
					.getInstance(requestFileHandlerClassName);

			requestFileHandler.setPath(SystemProperty.getInstance()
					.getProperty("file.receive.path", true));
			// Both handlers are placed before "idleState"; this handler then leaves the pipeline
			// (below), so the later messages of a file go straight to the handler placed here.
			p.addBefore("idleState", "reciveFile", requestFileHandler);
		}
		//收到通知消息
		if (msg instanceof Request) {
			String notifyMessageHandlerClassName = SystemProperty
					.getInstance().getProperty("notify.message.handler", true);

			AbstractNotifyMessageHandler4SDK notifyMessageHandler = (AbstractNotifyMessageHandler4SDK) ReflectUtil
					.getInstance(notifyMessageHandlerClassName);
			p.addBefore("idleState", "echoHandler", notifyMessageHandler);
		}
		// This runs for every message type, so a message that is neither kind is still passed on
		// with no handler installed.
		p.remove(this);
		ctx.fireChannelRead(msg);
	}

}
