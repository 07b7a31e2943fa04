/*
 * Health-check service that passes its CibProfile to HealthCheckUtil and returns whether the check
 * passed.
 */
package netbank.firm.handler;

import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.service.HealthCheckService;
import netbank.firm.util.CibProfile;
import netbank.firm.util.HealthCheckUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在线服务健康检查服务处理 .
 */
public class HealthCheckServiceHandler implements HealthCheckService {

	private static Logger log = LoggerFactory.getLogger(HealthCheckServiceHandler.class);
	
	private CibProfile profile;
	/**
	 * Leaves profile null, so both checks pass null to HealthCheckUtil.
	 */
	public HealthCheckServiceHandler() {}
	
	public HealthCheckServiceHandler(CibProfile profile) {
		this.profile = profile;
	}
	
	@Override
	public boolean putCheckMessage_noMBFE() {
		return HealthCheckUtil.check_noMBFE(profile);
	}
	
	@Override
	public boolean putCheckMessage() throws DcfirmException {
		// Any failure of the check is rethrown as a DcfirmException with code C004 and the
		// original message.
		try {
			return HealthCheckUtil.check(profile);
		} catch (Exception e) {
			throw new DcfirmException(ExceptionCode.C004.getCode(), e.getMessage());
		}
	}
	
}
