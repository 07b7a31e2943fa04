/*
 * Turns Netty idle-state events into errors on the channel. When a read or write idle event
 * arrives, it builds a DcfirmException with code S005 or S006, passes it down the pipeline, then
 * closes the channel. Idle events that are neither read nor write match no branch and are not
 * forwarded. Any other user event goes on unchanged.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import netbank.firm.exception.DcfirmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读写空闲超时处理器
 * 发生读超时或写超时时，向后传递异常并关闭管道。
 */
public class TransmitterIdleHandler extends ChannelInboundHandlerAdapter {

  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Appended to both timeout messages. It asks the user to confirm with the bank whether the
   * request reached the server, because a timeout does not show whether a payment was already
   * made.
   */
  String errorMessage = "请联系客户经理或总行数据中心确认交易请求是否到达银行服务端，以防重复出账！";

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    if (evt instanceof IdleStateEvent) {
      IdleStateEvent e = (IdleStateEvent) evt;
      if (e.state() == IdleState.READER_IDLE) {
        DcfirmException dcfirmException = new DcfirmException("S005", "读超时异常，" + errorMessage);
        log.error("连接池中管道[{}]发生读超时，处理中。。。", ctx.channel().id());
        // The exception is fired before close, so later handlers see the timeout code before the
        // channel goes inactive.
        ctx.fireExceptionCaught(dcfirmException);
        ctx.close();
        log.error("管道[{}]读超时处理完毕！", ctx.channel().id());
      }
      if (e.state() == IdleState.WRITER_IDLE) {
        DcfirmException dcfirmException = new DcfirmException("S006", "写超时异常，" + errorMessage);
        log.error("连接池中管道[{}]发生写超时，处理中。。。", ctx.channel().id());
        ctx.fireExceptionCaught(dcfirmException);
        ctx.close();
        log.error("管道[{}]写超时处理完毕！", ctx.channel().id());
      }
    } else {
      super.userEventTriggered(ctx, evt);
    }
  }

}
