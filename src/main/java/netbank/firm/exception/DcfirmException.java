package netbank.firm.exception;

/**
 * SDK exception carrying an error code from ExceptionCode or one given by the caller.
 */
public class DcfirmException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Comes from ExceptionCode, or from the caller through the String constructor.
	 */
	private String errCode;

	public DcfirmException(ExceptionCode code) {
		super(code.getMessage());
		this.errCode = code.getCode();
	}

	public DcfirmException(ExceptionCode code, Throwable cause) {
		super(code.getMessage(), cause);
		this.errCode = code.getCode();
	}

	/**
	 * The caller's text replaces the code's fixed message.
	 */
	public DcfirmException(String errCode, String message) {
		super(message);
		this.errCode = errCode;
	}

	public String getErrCode() {
		return errCode;
	}
}
