/*
 * Logs at info level each notification message given to its success callback.
 */
package netbank.firm.handler;

public class DefaultNotifyMessageHandler extends AbstractNotifyMessageHandler4SDK {

	@Override
	public void successHandler(String msg) {
		LOG.info("客户系统收到消息通知内容：" + msg);
	}
}
