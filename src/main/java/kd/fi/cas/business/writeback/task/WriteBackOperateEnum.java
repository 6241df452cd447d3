/*
 * Four write-back operations; each value is the text in a config entry's entry.operation that a
 * task's operation is matched against.
 */
package kd.fi.cas.business.writeback.task;

/**
 * 回写操作，value 与回写配置分录的 entry.operation 对应
 */
public enum WriteBackOperateEnum {

    AUDIT("audit"),
    UNAUDIT("unaudit"),
    PAY("pay"),
    CANCEL_PAY("cancelpay");

    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
