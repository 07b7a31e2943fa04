/*
 * Keeps one shared holder for the two SM2 public key coordinates and refreshes them from a
 * background timer. startTask shuts down any previous executor, builds a new single-thread one and
 * runs queryConfig every 600 seconds; queryConfig asks ConfigService and writes both coordinates
 * into the singleton. This class sets the fields only from that task, so they stay null until a
 * query succeeds.
 */
package netbank.firm.config;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import netbank.firm.server.dto.QueryDcConfigResponseBean;
import netbank.firm.server.service.ConfigService;
import netbank.firm.util.CibProfile;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    private static Logger log = LoggerFactory.getLogger(Config.class);
    /**
     * 线程序名称
     */
    private static final ThreadFactory THREAD_FACTORY = new DefaultThreadFactory("CONFIG-pool");
    /**
     * Not final because startTask swaps in a new executor; the initial instance lets stopTask run
     * before any startTask without a null check.
     */
    private static ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1, THREAD_FACTORY);
    /**
     * 降级时间
     */
    private static final long DEGRADE_LIMIT_TIME = 10 * 60;

    private String sm2PublicKeyX;

    private String sm2PublicKeyY;


    public String getSm2PublicKeyX() {
        return sm2PublicKeyX;
    }

    public void setSm2PublicKeyX(String sm2PublicKeyX) {
        this.sm2PublicKeyX = sm2PublicKeyX;
    }

    public String getSm2PublicKeyY() {
        return sm2PublicKeyY;
    }

    public void setSm2PublicKeyY(String sm2PublicKeyY) {
        this.sm2PublicKeyY = sm2PublicKeyY;
    }

    /**
     * 静态内部类实现单例模式，可避免线程安全问题
     */
    private static class ConfigHolder {
        private static final Config CONFIG = new Config();
    }

    public static Config getInstance() {
        return ConfigHolder.CONFIG;
    }

    /**
     * 启动配置定时任务
     */
    public static void startTask(CibProfile profile) {
        // Shutting down the old executor first keeps repeated calls from stacking two periodic
        // schedules.
        stopTask();
        // A shut-down executor rejects new tasks, so each start needs a fresh one.
        SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1, THREAD_FACTORY);
        // Fixed delay: the first query runs 600 s after start, and each later one runs 600 s after
        // the previous one ends.
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                queryConfig(profile);
            }
        }, DEGRADE_LIMIT_TIME, DEGRADE_LIMIT_TIME, TimeUnit.SECONDS);
    }

    /**
     * 停止配置定时任务
     */
    public static void stopTask() {
        if (!SCHEDULED_EXECUTOR_SERVICE.isShutdown()) {
            SCHEDULED_EXECUTOR_SERVICE.shutdown();
        }
    }

    private static void queryConfig(CibProfile profile) {
        try {
            log.info("query Config Data begin ......");
            QueryDcConfigResponseBean.ResponseBody responseBody = ConfigService.queryConfig(profile);
            // Both coordinates must be non-empty; a partial answer leaves the previous pair
            // untouched, so X and Y always come from the same response.
            if (StringUtils.isEmpty(responseBody.getSm2PublicKeyX()) || StringUtils.isEmpty(responseBody.getSm2PublicKeyY())) {
                log.warn("queryConfig data error .......");
                return;
            }
            Config.getInstance().setSm2PublicKeyX(responseBody.getSm2PublicKeyX());
            Config.getInstance().setSm2PublicKeyY(responseBody.getSm2PublicKeyY());
            log.info("query Config Data end ......");
        } catch (Exception e) {
            // Every failure, including a null response body, is logged here; an exception escaping
            // run would stop all later scheduled executions.
            log.warn("queryConfig error:", e);
        }
    }
}
