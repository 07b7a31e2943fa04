/*
 * Response-file handler whose failure, success and timeout callbacks are all empty, so every
 * outcome is ignored.
 */
package netbank.firm.handler;

/**
 * 默认返回文件处理 .不做任何处理
 * 
 */
public class DefaultResponseFileHandler extends AbstractResponseFileHandler4SDK{
	@Override
	protected void failureHandler(String errMessage) {//空操作

	}

	@Override
	protected void successHandler(String message) {//空操作

	}

	@Override
	protected void timeOutHandler(String errMessage) {//空操作

	}
}
