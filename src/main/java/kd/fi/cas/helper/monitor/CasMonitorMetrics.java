/*
 * Holds the metrics of one monitored call, filled through the fluent Builder and printed by
 * toString for the metrics log. The Builder writes straight into the single instance it creates up
 * front, so build returns that same object every time and setters called after build still change
 * it. Unset fields stay null or zero, and dataIds keeps the caller's list as passed.
 */
package kd.fi.cas.helper.monitor;

import java.util.Date;
import java.util.List;

/**
 * 一次调用的监控指标
 */
public class CasMonitorMetrics {

    private String formId;
    private String operation;
    private String number;
    private Date bizDate;
    private long costTime;
    private long dataCount;
    private List<String> dataIds;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Null fields print as "null", and dataIds prints in list form, such as [a, b].
        return "formId=" + formId + ", operation=" + operation + ", number=" + number + ", bizDate=" + bizDate
                + ", costTime=" + costTime + ", dataCount=" + dataCount + ", dataIds=" + dataIds;
    }

    /**
     * 指标构建器
     */
    public static class Builder {

        private final CasMonitorMetrics metrics = new CasMonitorMetrics();

        public Builder formId(String formId) {
            metrics.formId = formId;
            return this;
        }

        public Builder operation(String operation) {
            metrics.operation = operation;
            return this;
        }

        public Builder number(String number) {
            metrics.number = number;
            return this;
        }

        public Builder bizDate(Date bizDate) {
            metrics.bizDate = bizDate;
            return this;
        }

        public Builder costTime(long costTime) {
            metrics.costTime = costTime;
            return this;
        }

        public Builder dataCount(long dataCount) {
            metrics.dataCount = dataCount;
            return this;
        }

        public Builder dataIds(List<String> dataIds) {
            metrics.dataIds = dataIds;
            return this;
        }

        public CasMonitorMetrics build() {
            return metrics;
        }
    }
}
