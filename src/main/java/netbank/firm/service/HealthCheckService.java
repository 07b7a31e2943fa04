package netbank.firm.service;

/**
 * Heartbeat checks in the MBFE and non-MBFE modes; each returns whether a heartbeat reply arrived.
 */
public interface HealthCheckService {
	/**	
	 * 以MBFE方式发送Heart-Beat报文
	 * 
	 * @return 是否响应Heart-Beat报文
	 */
	public boolean putCheckMessage() throws Exception;
	
	/**	
	 * 以非MBFE方式发送Heart-Beat报文
	 * 
	 * @return 是否响应Heart-Beat报文
	 */
	public boolean putCheckMessage_noMBFE();
	
}
