package netbank.firm.exception;

/**
 * SDK error codes: B - business arguments, C - client side, S - channel and server side.
 */
public enum ExceptionCode {
	B001("B001", "发送请求失败"),
	B100("B100", "参数不能为空"),
	B214("B214", "文件传输失败"),
	C001("C001", "连接服务器失败"),
	C002("C002", "文件传输异常"),
	C004("C004", "配置参数错误"),
	C005("C005", "文件不存在或不是文件"),
	S001("S001", "通讯超时"),
	S004("S004", "ssl通道未建立");

	private String code;
	private String message;

	/**
	 * In every constant, the code string equals the constant's name. The messages are user-facing
	 * text.
	 */
	ExceptionCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
