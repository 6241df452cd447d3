package kd.fi.cas.business.writeback;

import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 回写任务消费者
 */
public interface WriteBackTaskConsumer {

    /**
     * 消费单个回写任务
     * @param task 任务
     * @return 业务服务的返回值
     */
    <T> T consumeTask(WriteBackTask task);

    /**
     * 批量消费同一种回写任务
     * @param tasks 任务列表
     * @return 业务服务的返回值
     */
    <T> T consumeTaskList(List<WriteBackTask> tasks);

    /**
     * 是否批量回写
     * @param task 任务
     * @return 配置的批量标识
     */
    boolean isBatchWriteBack(WriteBackTask task);
}
