/*
 * Carries one write-back request to the invoker. The source key, target key and operation pick the
 * config entry, billPk and billPks name the bills, and customParams carry extra flags such as the
 * isNew flag the tests set. The caller's invoker subclass builds the call's params from these
 * fields, and after consumeTask the params field holds them, as the tests and the example read it.
 * Every field is plain mutable state with no checks.
 */
package kd.fi.cas.business.writeback.task;

import java.util.Map;

/**
 * 回写任务：源单、目标单、操作、单据主键和调用参数
 */
public class WriteBackTask {

    /**源单标识*/
    private String sourceEntityKey;
    /**目标单标识*/
    private String entityKey;
    /**回写操作*/
    private WriteBackOperateEnum operation;
    /**单据主键*/
    private Long billPk;
    /**单据主键集合*/
    private Long[] billPks;
    /**自定义参数*/
    private Map<String, Object> customParams;
    /**调用参数*/
    private Object[] params;

    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public WriteBackOperateEnum getOperation() {
        return operation;
    }

    public void setOperation(WriteBackOperateEnum operation) {
        this.operation = operation;
    }

    public Long getBillPk() {
        return billPk;
    }

    public void setBillPk(Long billPk) {
        this.billPk = billPk;
    }

    public Long[] getBillPks() {
        return billPks;
    }

    public void setBillPks(Long[] billPks) {
        this.billPks = billPks;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
