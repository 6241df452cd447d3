/*
 * Finds the write-back configuration for a task's source and target entity pair, picks one
 * configuration entry, and then calls the business service that entry names. The call is either
 * made directly (in a new transaction if the entry asks for one, or across clouds) or registered
 * as an eventual-consistency task. Configuration rows sit in a process-local Guava cache keyed
 * "source;target", each paired with a version timestamp. That version is also published to a
 * distributed cache, so a mismatch makes the local copy reload. The chosen entry is kept in the
 * instance field writeBackInfo, so one instance serves one kind of task. Subclasses supply the
 * call parameters.
 */
package kd.fi.cas.business.writeback;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.monitor.CasMetricsHelper;
import kd.fi.cas.helper.monitor.CasMonitorMetrics;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 *  回写配置服务调用
 *
 */
public class WriteBackConfigInvoker implements WriteBackTaskConsumer {

    private static final Log logger = LogFactory.getLog(WriteBackConfigInvoker.class);
    /**
     * Value of entry.invoketype that selects the eventual-consistency path instead of a direct
     * service call.
     */
    private static final String EVENTUAL_CONSISTENCY = "EC";
    /**回写配置信息*/
    private DynamicObject writeBackInfo;
    /**
     * The code treats each returned row as one configuration entry and reads the header field
     * matchoperation only from the first row.
     */
    private static final String WRITE_BACK_CONFIG_PROS = "id,matchoperation,entry.invoketype,entry.operation,entry.default,entry.service,entry.isnew,entry.isbatch,entry.newtx";
    //redis缓存key前缀
    public static final String WRITE_BACK_CACHE_KEY = "write_back_cache:";
    /**
     * Holds at most 150 pairs of (version, rows), each dropped three hours after loading. The
     * version is the load time in milliseconds, and "0" with null rows marks a key that is
     * malformed or empty.
     */
    private static final LoadingCache<String, Pair<String, DynamicObjectCollection>> writeBackCache =  CacheBuilder.newBuilder().initialCapacity(100).maximumSize(150).expireAfterWrite(3,TimeUnit.HOURS).refreshAfterWrite(3, TimeUnit.HOURS).build(new CacheLoader<String, Pair<String, DynamicObjectCollection>>() {
        public Pair<String, DynamicObjectCollection> load(String key) throws Exception {
            if (EmptyUtil.isEmpty(key)){
                return new Pair<>("0",null);
            }
            // Keys are built as "source;target" in getAndInitWriteBackInfo; a key with fewer than
            // two parts yields the "0"/null pair, which later reads as no configuration.
            String[] sourceTargetArr = key.split(";");
            if (sourceTargetArr.length < 2){
                return new Pair<>("0",null);
            }
            String sourceEntityKey = sourceTargetArr[0];
            String targetEntityKey = sourceTargetArr[1];

            // Only enabled configurations for the exact source and target pair are loaded.
            QFilter[] filters = new QFilter("sourceentity", "=", sourceEntityKey)
                    .and("targetentity", "=", targetEntityKey)
                    .and("enable", "=", "1").toArray();
            DynamicObjectCollection writeConfigEntrys = QueryServiceHelper.query("cas_writebackconfig",WRITE_BACK_CONFIG_PROS,filters);
            DistributeSessionlessCache redisCache = FiCacheHelper.getSessionlessCacheInstance("writeBackCache");
            // The load time is published for one hour under "write_back_cache:source:target" (a
            // colon here, a semicolon in the local key). Other nodes compare it with their own
            // cached version and reload when the two differ.
            String version = String.valueOf(System.currentTimeMillis());
            redisCache.put(WRITE_BACK_CACHE_KEY + sourceEntityKey + ":" +targetEntityKey,version, 1, TimeUnit.HOURS);
            return new Pair<>(version,writeConfigEntrys);
        }
    });

    /**
     * 刷新本地缓存
     * @param localCacheKeys 本地缓存key集合
     */
    public static void refreshCache(Set<String> localCacheKeys){

        // Each key must use the local "source;target" form; every listed key is reloaded through
        // the cache loader, which also republishes a new version.
        for (String cacheKey : localCacheKeys){
            writeBackCache.refresh(cacheKey);
        }
    }

    @Override
    public <T> T consumeTask(WriteBackTask task) {
        logger.info(String.format("反写开始---源单标识：%s，目标单标识：%s，反写操作：%s", task.getSourceEntityKey(), task.getEntityKey(), task.getOperation()));
        // Returns null, with nothing called, when no matching configuration exists.
        DynamicObject writeBackConfig = getAndInitWriteBackInfo(task);
        if (writeBackConfig == null) {
            return null;
        }
        Set<String> allBillIds = null;
        // Bill ids are gathered only for eventual-consistency entries, where they become the
        // session's business info.
        if (EVENTUAL_CONSISTENCY.equals(writeBackConfig.getString("entry.invoketype"))) {
            allBillIds = getAllBillIds(Stream.of(task).collect(Collectors.toList()));
        }
        Object[] invokeParams = getInvokeParams(task);
        //将调用参数回填到任务中
        task.setParams(invokeParams);
        return invoke(writeBackConfig, invokeParams, allBillIds);
    }

    @Override
    public <T> T consumeTaskList(List<WriteBackTask> tasks) {
        // Null or empty input returns null before any configuration lookup.
        if (EmptyUtil.isEmpty(tasks)) {
            return null;
        }
        // list消费的都是同一种任务类型，因此只需要初始化一次反写配置
        DynamicObject writeBackConfig = getAndInitWriteBackInfo(tasks.get(0));
        if (writeBackConfig == null) {
            return null;
        }
        Set<String> allBillIds = null;
        if (EVENTUAL_CONSISTENCY.equals(writeBackConfig.getString("entry.invoketype"))) {
            allBillIds = getAllBillIds(tasks);
        }
        Object[] invokeParams = getInvokeParamsList(tasks);
        return invoke(writeBackConfig, invokeParams, allBillIds);
    }


    public <T> T invoke(DynamicObject config, Object[] params, Set<String> allBillIds) {
        // The service string has the form cloud.app.service with an optional fourth method segment
        // and needs at least three segments. For example "a.b.S" calls method "execute" and
        // "a.b.S.run" calls "run".
        String[] serviceInfos = config.getString("entry.service").split("[.]");
        String cloud = serviceInfos[0];
        String app = serviceInfos[1];
        String service = serviceInfos[2];
        String method = "execute";
        if (serviceInfos.length > 3 && StringUtils.isNotEmpty(serviceInfos[3])) {
            method = serviceInfos[3];
        }
        // An eventual-consistency entry returns from here with null, so the metrics in the finally
        // block below are not recorded for it.
        if (EVENTUAL_CONSISTENCY.equals(config.getString("entry.invoketype"))) { //最终一致性
            // Registration has to happen inside a transaction; when none is active, requiresNew
            // opens one, which the try-with-resources closes after registration.
            if (TX.inTX()){
                // 已在事务中，直接注册最终一致性任务
                return invokeEventualConsistency(config, params, allBillIds);
            } else {
                // 不在事务中时开启新事务
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        return invokeEventualConsistency(config, params, allBillIds);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
        long startTime = System.currentTimeMillis();
        try{
            // A cloud segment containing hyphens marks a cross-cloud call: "x-y" becomes "x.y",
            // and the newtx flag is not consulted on this path.
            if (cloud.contains("-")) { //跨云
                cloud = cloud.replaceAll("-", ".");
                return (T) DispatchServiceHelper.invokeService(cloud, app, service, method, params);
            } else {
                // With newtx set, the business call runs in its own transaction, separate from any
                // caller transaction.
                if (config.getBoolean("entry.newtx")) {
                    //支持新事务
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            return invoke(cloud, app, service, method, params);
                        } catch (Throwable e) {
                            tx.markRollback();
                            throw e;
                        }
                    }
                } else {
                    return invoke(cloud, app, service, method, params);
                }
            }
        }finally {
            // Metrics are recorded even when the call throws. Coming from consumeTask or
            // consumeTaskList, allBillIds is always null on this path, so the count is 0.
            CasMetricsHelper.collect(CasMonitorMetrics.builder()
                    .formId(service).operation("syncInvoke_" + method)
                    .number("syncInvoke_WriteBack")
                    .bizDate(new Date()).costTime(System.currentTimeMillis() - startTime)
                    .dataCount(allBillIds != null ? allBillIds.size() : 0L)
                    .dataIds(allBillIds != null ? new ArrayList<>(allBillIds) : null).build());
        }
    }

    /**
     * 调用业务服务
     * @param cloud 云
     * @param app 应用编码
     * @param service 服务名
     * @param method 方法名
     * @param params 参数
     * @return 返回值
     */
    protected <T> T invoke(String cloud, String app, String service, String method, Object... params) {
        // Protected so a subclass can change how the resolved cloud, app, service and method are
        // dispatched.
        return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
    }

    /**
     * 处理参数
     * @param task 任务
     * @return 处理后的参数
     */
    protected Object[] getInvokeParams(WriteBackTask task) {
        //调用方自行实现
        return null;
    }

    /**
     * 处理参数
     * @param task 任务
     * @return 处理后的参数
     */
    protected Object[] getInvokeParamsList(List<WriteBackTask> task) {
        //调用方自行实现
        return null;
    }

    /**
     * This check also resolves and memoizes the configuration entry, so it fixes which entry later
     * consume calls on this instance use.
     */
    @Override
    public boolean isBatchWriteBack(WriteBackTask task) {
        if (task == null) {
            return false;
        }
        DynamicObject writeBackInfo = getAndInitWriteBackInfo(task);
        if (writeBackInfo == null) {
            return false;
        }
        return writeBackInfo.getBoolean("entry.isbatch");
    }


    /**
     * Registers the configured service with the distributed-transaction session instead of calling
     * it. Only params[0] is forwarded, under the name "param", and the method segment of the
     * service string is not passed on. The result is always null.
     */
    private <T> T invokeEventualConsistency(DynamicObject config, Object[] params, Set<String> billIds) {
        String[] serviceInfos = config.getString("entry.service").split("[.]");
        String cloud = serviceInfos[0];
        String app = serviceInfos[1];
        String service = serviceInfos[2];
        String serviceInfoStr = Arrays.toString(serviceInfos);
        String operateType = config.getString("entry.operation");
        // Empty ids are only logged; registration still goes ahead.
        if (billIds.isEmpty()) {
            logger.error("WriteBackConfigInvoker consistency writeBack no ids, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
        }

        logger.info("WriteBackConfigInvoker consistency writeBack start, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
        CommonParam commonParam = new CommonParam();
        commonParam.put("param", params[0]);

        // The session gets the business type, the cas database route and the bill ids as business
        // info, and is marked asynchronous before the service is registered.
        ECGlobalSession.begin("CAS_WRITEBACK_SOURCE", DBRouteConst.cas, true);
        ECGlobalSession.setBusinessType("CAS_WRITEBACK_SOURCE");
        ECGlobalSession.setBusinessInfo(new ArrayList<>(billIds));
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register(cloud, app,service,commonParam, null ,"");

        logger.info("WriteBackConfigInvoker consistency writeBack end, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);

        return null;
    }

    /**
     * Resolves one configuration entry for the task. After the first success the memoized entry is
     * returned for every later task whatever its entity keys or operation. A null result is not
     * memoized, so the lookup repeats on the next call.
     */
    private DynamicObject getAndInitWriteBackInfo(WriteBackTask writeBackTask) {
        if (writeBackInfo != null) {
            return writeBackInfo;
        }
        String sourceBillType = writeBackTask.getSourceEntityKey();
        if (EmptyUtil.isEmpty(sourceBillType)) {
            logger.info("sourcebilltype is empty, not write back");
            return null;
        }
        String targetBillType = writeBackTask.getEntityKey();
        if (EmptyUtil.isEmpty(targetBillType)) {
            logger.info("targetbilltype is empty, not write back");
            return null;
        }
        DistributeSessionlessCache redisCache = FiCacheHelper.getSessionlessCacheInstance("writeBackCache");
        String localCacheKey = sourceBillType + ";" +targetBillType;
        // The distributed version tells whether the local rows are current for this pair.
        String version = (String)redisCache.get(WRITE_BACK_CACHE_KEY + sourceBillType + ":" +targetBillType);
        // 从redis没有获取到版本,说明未初始化,初始化一次
        DynamicObjectCollection configEntryList;
        try {
            // No published version means the pair has not been loaded since the distributed entry
            // expired. A reload loads the rows and publishes a fresh version, which is then read
            // back.
            if (EmptyUtil.isEmpty(version)){
                writeBackCache.refresh(localCacheKey);
                version = (String)redisCache.get(WRITE_BACK_CACHE_KEY + sourceBillType + ":" +targetBillType);
            }
            Pair<String, DynamicObjectCollection> configPair = writeBackCache.get(localCacheKey);
            // For example, if another node reloaded at 1700 and published "1700" while this node
            // holds "1500", the rows are reloaded here so that both nodes use the newer rows.
            if (!configPair.getKey().equals(version)){
                writeBackCache.refresh(localCacheKey);
                configPair = writeBackCache.get(localCacheKey);
            }
             configEntryList = configPair.getValue();
        } catch (ExecutionException e) {
            // Loader failures surface as a business exception instead of a checked
            // ExecutionException.
            logger.error("get write back config error",e);
            throw new KDBizException("get write back config error");
        }

        if (EmptyUtil.isEmpty(configEntryList)) {
            logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s", sourceBillType, targetBillType, writeBackTask.getOperation()));
            return null;
        }
        Map<String, Object> map = writeBackTask.getCustomParams();
        // A missing custom-parameter map or a missing "isNew" entry counts as false.
        boolean isNew = map != null && (boolean) map.getOrDefault("isNew", false);
        // 付款申请单和采购订单
        boolean codeMatchOperate = "cas_payapplybill".equals(sourceBillType) || "pm_purorderbill".equals(sourceBillType) || isNew;
        // 按操作类型匹配反写配置
        if (!codeMatchOperate && configEntryList.get(0).getBoolean("matchoperation")) {
            // Keeps the rows whose entry.operation equals the task operation's value.
            List<DynamicObject> configList = configEntryList.stream().filter(c -> (writeBackTask.getOperation().getValue()).equals(c.getString("entry.operation"))).collect(Collectors.toList());
            if (configList.isEmpty()) {

                //未匹配到操作类型时，取默认的新配置
                Optional<DynamicObject> defaultConfigOp = configEntryList.stream().filter(c -> {
                            // When no row matches the operation, the fallback is the first row
                            // flagged both default and new.
                            return c.getBoolean("entry.default") && c.getBoolean("entry.isnew");
                        }
                ).findFirst();
                if (defaultConfigOp.isPresent()) {
                    writeBackInfo = defaultConfigOp.get();
                    return writeBackInfo;
                }

                logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s", writeBackTask.getSourceEntityKey(), writeBackTask.getEntityKey(), writeBackTask.getOperation()));
            } else {
                // Among the rows that match the operation, only one flagged new is used; if none
                // of them is flagged new, the pair is logged as disabled and null is returned.
                Optional<DynamicObject> configOp = configList.stream().filter(cf -> cf.getBoolean("entry.isnew")).findFirst();
                if (configOp.isPresent()) {
                    writeBackInfo = configOp.get();
                    return writeBackInfo;
                }

                logger.info(String.format("反写服务配置已禁用，源单标识：%s，目标单标识：%s，反写操作：%s", writeBackTask.getSourceEntityKey(), writeBackTask.getEntityKey(), writeBackTask.getOperation()));
            }
            return null;
        } else {
            if (codeMatchOperate) {
                // The first row whose operation equals the task's is used, or null if none does.
                writeBackInfo = configEntryList.stream().filter(c -> writeBackTask.getOperation().getValue().equals(c.getString("entry.operation"))).findFirst().orElse(null);
                return writeBackInfo;
            } else {
                //取第一个配置
                writeBackInfo = configEntryList.stream().findFirst().orElse(null);
                return writeBackInfo;
            }
        }
    }

    /**
     * Collects the distinct ids of all tasks as strings, from both the single primary key and the
     * key array, and skips empty values. For example, pk 5 with pks [5, 7] gives {"5", "7"}.
     */
    private Set<String> getAllBillIds(List<WriteBackTask> tasks) {
        Set<String> billIdSet = new HashSet<>(16);
        for (WriteBackTask task : tasks) {
            if (EmptyUtil.isNoEmpty(task.getBillPk())) {
                billIdSet.add(String.valueOf(task.getBillPk()));
            }
            Long[] billPks = task.getBillPks();
            if (ArrayUtils.isNotEmpty(billPks)) {
                Set<String> pks = Stream.of(billPks).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.toSet());
                billIdSet.addAll(pks);
            }
        }
        return billIdSet;
    }

}
