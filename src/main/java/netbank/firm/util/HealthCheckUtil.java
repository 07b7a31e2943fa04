/*
 * Checks that a peer answers a heartbeat, either through the relay at the proxy host and port,
 * where connection errors escape, or straight to the bank after loading its key, where any failure
 * is logged and returned as false. Each call owns a one-thread event loop that is shut down in
 * finally. The shared heartbeat step writes one request and waits on a promise for the reply.
 */
package netbank.firm.util;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;

import netbank.firm.dispatch.FileServerDispatcher;
import netbank.firm.handler.DcfirmChannelPromise;
import netbank.firm.handler.DefaultFileChannelInitializer;
import netbank.firm.model.HeartbeatRequest;
import netbank.firm.model.HeartbeatResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a heartbeat through the relay or straight to the bank and waits profile.getTimeOut()
 * seconds for its reply.
 */
public class HealthCheckUtil {
	private static final Logger LOG = LoggerFactory.getLogger(HealthCheckUtil.class);

	public static boolean check(CibProfile profile) throws Exception {
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			// sync() makes a refused or timed-out connect throw here; the profile gives the
			// connect timeout in seconds, so 5 becomes 5000 ms.
			Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new DefaultFileChannelInitializer())
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, profile.getConnectionTimeOut() * 1000)
					.connect(profile.getProxyHost(), profile.getProxyPort()).sync().channel();
			return heartbeat(channel, profile);
		} finally {
			group.shutdownGracefully();
		}
	}

	public static boolean check_noMBFE(CibProfile profile) {
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			ContentUtil.loadBankKey(profile);
			return heartbeat(FileServerDispatcher.connectRemoteServer(group, profile), profile);
		} catch (Exception e) {
			LOG.error("心跳检查失败：", e);
			return false;
		} finally {
			group.shutdownGracefully();
		}
	}

	private static boolean heartbeat(Channel channel, CibProfile profile) throws Exception {
		final DcfirmChannelPromise promise = new DcfirmChannelPromise(channel);
		// Either a HeartbeatResponse or any exception in the pipeline completes the promise, and
		// the try calls let whichever comes first win.
		channel.pipeline().addLast("heartbeat", new SimpleChannelInboundHandler<HeartbeatResponse>() {
			@Override
			protected void channelRead0(ChannelHandlerContext ctx, HeartbeatResponse msg) {
				promise.trySuccess();
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
				promise.tryFailure(cause);
			}
		});
		HeartbeatRequest request = new HeartbeatRequest();
		request.setNcid(profile.getNcid());
		// FIRE_EXCEPTION_ON_FAILURE turns a failed write into an exceptionCaught event, which
		// fails the promise at once instead of leaving it to time out.
		channel.writeAndFlush(request).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
		try {
			// False when no reply came within getTimeOut() seconds or when an exception completed
			// the promise; the channel is closed either way.
			return promise.await(profile.getTimeOut(), TimeUnit.SECONDS) && promise.isSuccess();
		} finally {
			channel.close();
		}
	}
}
