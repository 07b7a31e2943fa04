/*
 * Logs where a received file was stored on success, or the failure message on error.
 */
package netbank.firm.handler;

public class DefaultNotifyFileHandler extends AbstractRequestFileHandler4SDK {
	@Override
	protected void successHandler(String filePath) {
		// 打印日志
		LOG.info("接收文件成功：" + filePath);
	}

	@Override
	protected void failureHandler(String message) {
		LOG.error("接收文件失败:" + message);
	}
}
