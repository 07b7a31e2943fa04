package netbank.firm.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;

/**
 * Turns an idle event of the IdleStateHandler before it into an S001 exception for the handlers
 * after it, and closes the channel.
 */
public class TimeoutHandler extends ChannelInboundHandlerAdapter {

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			// The exception reaches later handlers before the close, so they see S001 first. Other
			// events pass on unchanged.
			ctx.fireExceptionCaught(new DcfirmException(ExceptionCode.S001));
			ctx.close();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}
}
