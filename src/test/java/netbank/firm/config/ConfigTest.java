/*
 * Tests the bank-config query and Config's background refresh against the shared BANK, which a
 * test can make fail through configStatus. The @After step restores that status and the JVM
 * data-model property, so no test leaks into the next.
 */
package netbank.firm.config;

import static netbank.firm.Fixture.BANK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import netbank.firm.server.dto.QueryDcConfigResponseBean;
import netbank.firm.server.service.ConfigService;
import netbank.firm.util.CibProfile;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {
	/**
	 * Captured once at class load, before any test overwrites it.
	 */
	private static final String DATA_MODEL = System.getProperty("sun.arch.data.model");

	@After
	public void restore() {
		BANK.configStatus = "0";
		System.setProperty("sun.arch.data.model", DATA_MODEL);
	}

	@Test
	public void queryConfigReturnsTheBanksKeyAndSendsTheSystemType() throws Exception {
		QueryDcConfigResponseBean.ResponseBody key = ConfigService.queryConfig(BANK.profile(false));
		assertEquals(BANK.sm2PublicKeyX(), key.getSm2PublicKeyX());
		assertEquals(BANK.sm2PublicKeyY(), key.getSm2PublicKeyY());
		// SYSTEM_TYPE is derived from sun.arch.data.model: 64 gives 2 and 32 gives 1, as read from
		// the request body the bank last received.
		System.setProperty("sun.arch.data.model", "64");
		ConfigService.queryConfig(BANK.profile(false));
		assertTrue(BANK.lastContent, BANK.lastContent.contains("<SYSTEM_TYPE>2</SYSTEM_TYPE>"));

		System.setProperty("sun.arch.data.model", "32");
		ConfigService.queryConfig(BANK.profile(false));
		assertTrue(BANK.lastContent, BANK.lastContent.contains("<SYSTEM_TYPE>1</SYSTEM_TYPE>"));
	}

	@Test
	public void aFailedStatusOrAMissingReplyEndsInTheFixedError() {
		// A status of 1 and no status at all must both surface as the same fixed message, not as a
		// null reply.
		for (String status : new String[] { "1", null }) {
			BANK.configStatus = status;
			try {
				ConfigService.queryConfig(BANK.profile(false));
				fail("accepted status " + status);
			} catch (Exception e) {
				assertEquals("查询配置失败，请稍后重试", e.getMessage());
			}
		}
	}

	@Test
	public void theRefreshKeepsTheLastGoodKey() throws Exception {
		// The private static refresh is reached by reflection and invoked with a null target. A
		// failing refresh must not throw out of invoke and must leave the key 1, 2 in place.
		Method refresh = Config.class.getDeclaredMethod("queryConfig", CibProfile.class);
		refresh.setAccessible(true);
		Config config = Config.getInstance();
		config.setSm2PublicKeyX("1");
		config.setSm2PublicKeyY("2");
		BANK.configStatus = "1";
		refresh.invoke(null, BANK.profile(false));
		assertEquals("1", config.getSm2PublicKeyX());
		assertEquals("2", config.getSm2PublicKeyY());

		BANK.configStatus = "0";
		refresh.invoke(null, BANK.profile(false));
		assertEquals(BANK.sm2PublicKeyX(), config.getSm2PublicKeyX());
		assertEquals(BANK.sm2PublicKeyY(), config.getSm2PublicKeyY());
	}

	@Test
	public void aStartAfterAStopSchedulesTheTenMinuteRefreshAgain() throws Exception {
		Field executor = Config.class.getDeclaredField("SCHEDULED_EXECUTOR_SERVICE");
		executor.setAccessible(true);
		Config.startTask(BANK.profile(false));
		Config.stopTask();
		// The private executor field is read again after each call, because a start after a stop
		// must put a new, running executor there.
		assertTrue(((ScheduledThreadPoolExecutor) executor.get(null)).isShutdown());
		Config.startTask(BANK.profile(false));
		ScheduledThreadPoolExecutor running = (ScheduledThreadPoolExecutor) executor.get(null);
		try {
			assertFalse(running.isShutdown());
			assertEquals(1, running.getQueue().size());
			long delay = ((ScheduledFuture<?>) running.getQueue().peek()).getDelay(TimeUnit.SECONDS);
			// Exactly one task is queued, and its first run is about 600 seconds away, so nothing
			// runs at once; ten seconds of slack covers the time the test itself takes.
			assertTrue(String.valueOf(delay), delay > 590 && delay <= 600);
		} finally {
			Config.stopTask();
		}
	}
}
