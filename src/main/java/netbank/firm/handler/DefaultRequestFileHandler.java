/*
 * Request-file handler whose success and failure callbacks are empty, so outcomes go unhandled.
 */
package netbank.firm.handler;

/**
 * 默认请求文件处理 .
 * 
 */
public class DefaultRequestFileHandler extends AbstractRequestFileHandler4SDK {
	@Override
	protected void successHandler(String filePath) {

	}

	@Override
	protected void failureHandler(String message) {

	}
}
