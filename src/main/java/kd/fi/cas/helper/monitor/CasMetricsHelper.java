/*
 * Logs each call's metrics at info level as one line built by CasMonitorMetrics.toString; nothing
 * is stored or aggregated.
 */
package kd.fi.cas.helper.monitor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 监控指标采集
 */
public class CasMetricsHelper {

    private static final Log logger = LogFactory.getLog(CasMetricsHelper.class);

    /**
     * 记录一次调用的指标
     * @param metrics 指标
     */
    public static void collect(CasMonitorMetrics metrics) {
        logger.info("cas metrics: " + metrics);
    }
}
