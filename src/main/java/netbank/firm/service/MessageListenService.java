/*
 * Runs a Netty TCP server on a worker thread and keeps that server's boss and worker event loop
 * groups in a map keyed by listen port, so the listener can be checked and stopped later.
 * startListen reloads host, port and receive directory from SystemProperty, builds the channel
 * initializer for the receive directory, and starts WorkThread. It then blocks on a one-count
 * latch until the thread writes "true" or "false" into a shared StringBuffer. The worker binds the
 * port, registers the two groups under the lock, signals the latch, and then stays blocked until
 * the server channel closes. stopListen shuts down the groups stored for the current port and
 * removes the entry; isStarted reports whether both groups are still live.
 */
package netbank.firm.service;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import netbank.firm.base.SystemProperty;
import netbank.firm.handler.AbstractNotifyMessageHandler4SDK;
import netbank.firm.handler.AbstractRequestFileHandler4SDK;
import netbank.firm.handler.DefaultListenChannelInitializer;
import netbank.firm.util.Constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageListenService {

	private static final Logger LOG = LoggerFactory.getLogger(MessageListenService.class);

	/**
	 * Each value is a two-element array: index 0 is the boss group and index 1 is the worker
	 * group. isStarted reads it without the lock, so it relies on the map being a concurrent one,
	 * including any map passed to setShutList.
	 */
	private volatile Map<Integer, EventLoopGroup[]> shutList = new ConcurrentHashMap<>();
	/**
	 * Guards writes to shutList from both the caller thread and the worker thread; isStarted reads
	 * the concurrent map without it.
	 */
	final ReentrantLock lock = new ReentrantLock();
	/**
	 * listenHost, listenPort and revcPath can be set by the constructor or setters, but
	 * startListen overwrites all three from configuration before binding.
	 */
	private String listenHost;
	private int listenPort;
	private String revcPath;

	/**
	 * 默认构造函数
	 */
	public MessageListenService() {

	}

	/**
	 * 指定监听参数的构造函数。
	 * 
	 * @param listenHost          本地监听IP地址
	 * @param listenPort          本地监听端口
	 * @param revcPath            文件接收目录
	 * @param notifyMessageHandler 消息通知
	 * @param requestFileHandler   文件通知
	 */
	public MessageListenService(String listenHost, int listenPort, String revcPath,
			AbstractNotifyMessageHandler4SDK notifyMessageHandler, AbstractRequestFileHandler4SDK requestFileHandler) {
		this.listenHost = listenHost;
		this.listenPort = listenPort;
		this.revcPath = revcPath;
	}

	/**
	 * 判断监听状态
	 * 
	 * @return true-监听中 | false-未监听
	 */
	public boolean isStarted() {
		// Returns true only when an entry exists for listenPort, it holds exactly two groups, and
		// neither group is shut down or shutting down. Once stopListen has removed the entry, this
		// returns false. If the server channel closes by itself, the worker's finally block starts
		// shutting the groups down, and this also returns false even though the entry remains.
		boolean result = true;
		if (shutList.get(listenPort) != null) {
			EventLoopGroup[] eg = shutList.get(listenPort);
			if (eg.length != 2 || eg[0].isShutdown() || eg[0].isShuttingDown() || eg[1].isShutdown()
					|| eg[1].isShuttingDown()) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 初始化配置信息
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		// 本地监听IP地址
		this.listenHost = SystemProperty.getInstance().getProperty(Constant.LISTEN_HOST, true);
		// 本地监听端口
		this.listenPort = Integer
				.parseInt(SystemProperty.getInstance().getProperty(Constant.LISTEN_PORT, true));
		// 文件接收目录
		this.revcPath = SystemProperty.getInstance().getProperty(Constant.FILE_RECEIVE_PATH, true);
	}

	/**
	 * 开启监听
	 * 
	 * @return true-启动成功 | false-失败
	 * @throws Exception
	 */
	public boolean startListen() throws Exception {
		// init runs outside the try below, so a missing setting or a non-numeric port propagates
		// to the caller instead of returning false.
		init();
		// Shared with the worker thread. It holds "true" after a successful bind, "false" after a
		// failed one, and stays empty if the worker dies before reaching either point.
		StringBuffer notifyMsg = new StringBuffer();
		// One countDown releases the caller. The worker and the uncaught-exception handler may
		// both count down on a failure; the second call has no effect once the count is zero.
		CountDownLatch startSignal = new CountDownLatch(1);
		ChannelInitializer<SocketChannel> sc = new DefaultListenChannelInitializer(revcPath);
		WorkThread thread = new WorkThread(notifyMsg, sc, startSignal, listenHost, listenPort);
		// A worker that dies before it reports, say on a non-numeric group size, still opens the
		// latch; the empty buffer then reads as false.
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				LOG.error(e.getMessage(), e);
				startSignal.countDown();
			}
		});
		try {
			thread.start();
			// Waits with no timeout, so the caller stays blocked until the worker either binds or
			// fails.
			startSignal.await();
			// Boolean.valueOf is case-insensitive and treats anything other than "true" as false.
			// For example, "true" gives true, while "false" or an empty buffer gives false.
			boolean result = Boolean.valueOf(notifyMsg.toString());
			if (result) {
				LOG.info("成功监听：" + listenPort);
			} else {
				LOG.info("监听失败：" + listenPort);
			}
			return result;
		} catch (Exception e) {
			LOG.error("启动监听服务异常：", e);
		}
		return false;
	}

	/**
	 * 关闭监听
	 * 
	 * @return true-关闭成功 | false-失败
	 */
	public boolean stopListen() {
		try {
			lock.lock();
			// If no entry exists for the port, the method still returns true, so stopping an idle
			// service counts as success.
			if (shutList.get(listenPort) != null) {
				EventLoopGroup[] eg = shutList.get(listenPort);
				// shutdownGracefully returns without waiting for the groups to terminate. Closing
				// the groups ends the server channel, so the worker's closeFuture wait returns and
				// its finally block finds the groups already shutting down.
				eg[0].shutdownGracefully();
				eg[1].shutdownGracefully();
				shutList.remove(listenPort);
				LOG.info("关闭监听：" + listenPort);
			}
			return true;
		} catch (Exception e) {
			LOG.error("关闭监听失败：" + e.getMessage(), e);
		} finally {
			lock.unlock();
		}
		return false;
	}

	/**
	 * Owns the whole server lifetime: the thread stays alive for as long as the bound server
	 * channel stays open.
	 */
	private class WorkThread extends Thread {

		StringBuffer result;
		private ChannelInitializer<SocketChannel> sc;
		CountDownLatch startSignal;
		String host;
		Integer port;

		WorkThread(StringBuffer result, ChannelInitializer<SocketChannel> sc, CountDownLatch startSignal, String host,
				Integer port) {
			this.result = result;
			this.sc = sc;
			this.startSignal = startSignal;
			this.host = host;
			this.port = port;
		}

		@Override
		public void run() {
			// Configure the server.
			int bossSize = Integer
					.parseInt(SystemProperty.getInstance().getProperty(Constant.NETTY_BOSS_GROUP_SIZE, "1"));
			int workSize = Integer
					.parseInt(SystemProperty.getInstance().getProperty(Constant.NETTY_WORK_GROUP_SIZE, "0"));
			EventLoopGroup bossGroup = new NioEventLoopGroup(bossSize);
			EventLoopGroup workerGroup = new NioEventLoopGroup(workSize);
			// bind(...).sync() throws if the port cannot be bound, for example when it is already
			// in use. Control then goes to the catch below before anything is put into shutList.
			try {
				ServerBootstrap b = new ServerBootstrap();
				// The LoggingHandler logs server-channel events at INFO level, while sc configures
				// the pipeline of each accepted connection.
				b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO))
						.childHandler(sc);
				// Start the server.
				ChannelFuture f = b.bind(host, port).sync();
				try {
					lock.lock();
					EventLoopGroup[] eg = new EventLoopGroup[2];
					eg[0] = bossGroup;
					eg[1] = workerGroup;
					// The groups are registered only once the bind succeeds, so a failed start
					// leaves a listener already running on the port in shutList.
					shutList.put(port, eg);
				} finally {
					lock.unlock();
				}
				// The result is appended before countDown, so the caller, which reads the buffer
				// only after await returns, sees it.
				result.append("true");
				startSignal.countDown();

				// Wait until the server socket is closed.
				f.channel().closeFuture().sync();
			} catch (Exception e) {
				// Covers both a bind failure and an interruption while waiting for the close.
				// Rethrowing hands the exception to the uncaught-exception handler set in
				// startListen.
				result.append("false");
				startSignal.countDown();
				LOG.error(e.getMessage(), e);
				throw new RuntimeException(e);
			} finally {
				// Runs after the server channel closes or after a failure. The isShutdown checks
				// skip groups that stopListen has already shut down.
				if (!bossGroup.isShutdown()) {
					bossGroup.shutdownGracefully();
				}
				if (!workerGroup.isShutdown()) {
					workerGroup.shutdownGracefully();
				}
			}
		}
	}

	public Map<Integer, EventLoopGroup[]> getShutList() {
		return shutList;
	}

	public void setShutList(Map<Integer, EventLoopGroup[]> shutList) {
		this.shutList = shutList;
	}

	public String getListenHost() {
		return listenHost;
	}

	public void setListenHost(String listenHost) {
		this.listenHost = listenHost;
	}

	public int getListenPort() {
		return listenPort;
	}

	/**
	 * stopListen and isStarted both look up this port. A later startListen replaces it with the
	 * configured value.
	 */
	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public String getRevcPath() {
		return revcPath;
	}

	public void setRevcPath(String revcPath) {
		this.revcPath = revcPath;
	}

}
