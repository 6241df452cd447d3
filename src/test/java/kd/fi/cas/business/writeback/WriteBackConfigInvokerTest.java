/*
 * Checks how the write-back invoker turns a task into a service call: each test stores config rows
 * in cas_writebackconfig, builds tasks for bill pk 7 and asserts the result, the params, the
 * transaction and the call counts. Stored rows, registered services and cache entries stay in
 * static stub maps for the whole run, so setUp gives each test its own target key and service name
 * that earlier rows cannot match.
 */
package kd.fi.cas.business.writeback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.task.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.util.FiCacheHelper;

public class WriteBackConfigInvokerTest {

    /**
     * Incremented in setUp, so the first test uses target tgt1 and service string c.a.S1.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** The target service: answers with its method name and param. */
    public static class Service {
        /**
         * Counts execute and run calls; tests use it to show that a null result made no call.
         */
        int calls;
        boolean inTx;

        public String execute(Object p) {
            calls++;
            inTx = TX.inTX();
            return "execute:" + p;
        }

        public String run(Object p) {
            calls++;
            return "run:" + p;
        }

        /** Writes a row, then fails. */
        public String fail(Object p) {
            // Inside a transaction the stub store holds this row until commit, so the row stays
            // absent only if the transaction rolls back.
            QueryServiceHelper.store("written", new DynamicObject());
            throw new KDBizException("failed:" + p);
        }
    }

    /** A caller's invoker: the bill pk, or all bill pks, are the params. */
    static class Invoker extends WriteBackConfigInvoker {
        /**
         * Counts calls routed through invoke; the cross-cloud test expects none.
         */
        int bizCalls;

        @Override
        protected Object[] getInvokeParams(WriteBackTask task) {
            // One param, since the stub dispatcher matches by method name and param count and the
            // service methods take one.
            return new Object[] {task.getBillPk()};
        }

        @Override
        protected Object[] getInvokeParamsList(List<WriteBackTask> tasks) {
            // One list param, so tasks with pks 7 and 8 reach execute once as [7, 8].
            return new Object[] {tasks.stream().map(WriteBackTask::getBillPk).collect(Collectors.toList())};
        }

        @Override
        protected <T> T invoke(String cloud, String app, String service, String method, Object... params) {
            bizCalls++;
            return super.invoke(cloud, app, service, method, params);
        }
    }

    private String target;
    private String svc;
    private Service service;

    @BeforeEach
    void setUp() {
        int n = SEQ.incrementAndGet();
        target = "tgt" + n;
        svc = "c.a.S" + n;
        service = new Service();
        DispatchServiceHelper.register("c", "a", "S" + n, service);
    }

    /**
     * The stub store keeps this very object, so fields set on the returned row later still change
     * what queries see.
     */
    private DynamicObject entry(String source, String operation, String serviceInfo) {
        DynamicObject row = new DynamicObject();
        row.set("sourceentity", source);
        row.set("targetentity", target);
        row.set("enable", "1");
        row.set("matchoperation", true);
        row.set("entry.operation", operation);
        row.set("entry.service", serviceInfo);
        row.set("entry.isnew", true);
        QueryServiceHelper.store("cas_writebackconfig", row);
        return row;
    }

    private WriteBackTask task(String source, WriteBackOperateEnum operation) {
        WriteBackTask task = new WriteBackTask();
        task.setSourceEntityKey(source);
        task.setEntityKey(target);
        task.setOperation(operation);
        task.setBillPk(7L);
        return task;
    }

    @Test
    void consumeTaskCallsTheEntrysServiceAndFillsBackParams() {
        entry("src", "pay", svc + ".run");
        // This entry names no method, which is expected to call execute.
        entry("src", "audit", svc);
        WriteBackTask task = task("src", WriteBackOperateEnum.PAY);
        assertEquals("run:7", new Invoker().consumeTask(task));
        assertArrayEquals(new Object[] {7L}, task.getParams());
        assertEquals("execute:7", new Invoker().consumeTask(task("src", WriteBackOperateEnum.AUDIT)));
    }

    @Test
    void newTxRunsTheServiceInItsOwnTransaction() {
        // Pay and cancelpay run in a new transaction and audit does not; the failing call must
        // roll back the row fail writes, leaving the written table empty.
        entry("src", "pay", svc).set("entry.newtx", true);
        entry("src", "audit", svc);
        entry("src", "cancelpay", svc + ".fail").set("entry.newtx", true);
        new Invoker().consumeTask(task("src", WriteBackOperateEnum.PAY));
        assertTrue(service.inTx);
        new Invoker().consumeTask(task("src", WriteBackOperateEnum.AUDIT));
        assertFalse(service.inTx);
        assertThrows(KDBizException.class, () -> new Invoker().consumeTask(task("src", WriteBackOperateEnum.CANCEL_PAY)));
        assertTrue(QueryServiceHelper.query("written", "id", new QFilter[0]).isEmpty());
    }

    @Test
    void crossCloudGoesThroughInvokeService() {
        // Registered only under cloud x.y while the entry writes x-y, so execute:7 needs the dash
        // read as a dot; bizCalls staying 0 shows that invoke was bypassed.
        DispatchServiceHelper.register("x.y", "a", target, service);
        entry("src", "pay", "x-y.a." + target);
        Invoker invoker = new Invoker();
        assertEquals("execute:7", invoker.consumeTask(task("src", WriteBackOperateEnum.PAY)));
        assertEquals(0, invoker.bizCalls);
    }

    @Test
    void consumeTaskListMakesOneCallForAllTasks() {
        entry("src", "pay", svc);
        WriteBackTask second = task("src", WriteBackOperateEnum.PAY);
        second.setBillPk(8L);
        List<WriteBackTask> tasks = Arrays.asList(task("src", WriteBackOperateEnum.PAY), second);
        assertEquals("execute:[7, 8]", new Invoker().consumeTaskList(tasks));
        assertEquals(1, service.calls);
    }

    @Test
    void eventualConsistencyRegistersTheServiceInATransaction() {
        // Invoke type EC only registers the call with the coordinator stub, which runs nothing,
        // hence the null results and no service calls.
        entry("src", "pay", svc + ".run").set("entry.invoketype", "EC");
        WriteBackTask task = task("src", WriteBackOperateEnum.PAY);
        task.setBillPks(new Long[] {7L, 9L});
        // The stub session begins only in an open transaction, yet this call, made with none open,
        // must still register, and no transaction may stay open afterwards.
        assertNull(new Invoker().consumeTask(task));
        // businessInfo holds billPk and billPks as text: pk 7 with pks {7, 9} gives {7, 9}, and
        // the set comparison drops the duplicate.
        assertRegistered("7", "9");
        task.setBillPks(new Long[] {8L});
        try (TXHandle tx = TX.requiresNew()) {
            assertNull(new Invoker().consumeTask(task));
            assertRegistered("7", "8");
        }
        assertFalse(TX.inTX());
        assertEquals(0, service.calls);
    }

    private void assertRegistered(String... ids) {
        Map<String, Object> session = ECGlobalSession.getSession();
        assertEquals("CAS_WRITEBACK_SOURCE", session.get("businessType"));
        assertEquals("cas", session.get("route"));
        assertEquals(true, session.get("async"));
        assertEquals(new HashSet<>(Arrays.asList(ids)), new HashSet<>((List<?>) session.get("businessInfo")));
        List<Object> call = ECGlobalSession.getCalls().get(0);
        // begin clears earlier calls, so index 0 is this session's call; substring(4) strips c.a.
        // to leave Sn.
        assertEquals(Arrays.asList("c", "a", svc.substring(4)), call.subList(0, 3));
        assertEquals(Collections.singletonMap("param", 7L), call.get(3));
    }

    @Test
    void isBatchWriteBackIsTheEntrysFlag() {
        entry("src", "pay", svc).set("entry.isbatch", true);
        entry("src", "audit", svc);
        assertTrue(new Invoker().isBatchWriteBack(task("src", WriteBackOperateEnum.PAY)));
        assertFalse(new Invoker().isBatchWriteBack(task("src", WriteBackOperateEnum.AUDIT)));
        // A null task and a source with no entry both give false.
        assertFalse(new Invoker().isBatchWriteBack(null));
        assertFalse(new Invoker().isBatchWriteBack(task("none", WriteBackOperateEnum.PAY)));
    }

    @Test
    void matchOperationFallsBackToTheDefaultNewEntryElseNothing() {
        entry("src", "audit", svc);
        DynamicObject defaultNotNew = entry("src", "unaudit", svc);
        defaultNotNew.set("entry.default", true);
        defaultNotNew.set("entry.isnew", false);
        entry("src", "cancelpay", svc + ".run").set("entry.default", true);
        // Pay has no src entry, so run:7 comes from cancelpay, the default entry marked new, and
        // not from unaudit, which is default but not new.
        assertEquals("run:7", new Invoker().consumeTask(task("src", WriteBackOperateEnum.PAY)));
        entry("old", "pay", svc).set("entry.isnew", false);
        entry("old", "audit", svc).set("entry.default", true);
        // Under old the pay entry exists but is not new; null is expected despite a new default
        // entry, and calls stays 1.
        assertNull(new Invoker().consumeTask(task("old", WriteBackOperateEnum.PAY)));
        assertEquals(1, service.calls);
    }

    @Test
    void codeMatchedSourcesTakeTheOperationsFirstEntryOthersTheFirst() {
        for (String source : Arrays.asList("cas_payapplybill", "src", "plain")) {
            entry(source, "audit", svc).set("matchoperation", false);
            entry(source, "pay", svc + ".run").set("entry.isnew", false);
        }
        // With match-operation off, cas_payapplybill and a task whose custom params hold
        // isNew=true take the pay entry (run); plain takes the first stored entry, audit
        // (execute).
        assertEquals("run:7", new Invoker().consumeTask(task("cas_payapplybill", WriteBackOperateEnum.PAY)));
        WriteBackTask isNew = task("src", WriteBackOperateEnum.PAY);
        isNew.setCustomParams(Collections.singletonMap("isNew", true));
        assertEquals("run:7", new Invoker().consumeTask(isNew));
        assertEquals("execute:7", new Invoker().consumeTask(task("plain", WriteBackOperateEnum.PAY)));
    }

    @Test
    void disabledConfigurationAndEmptyKeysGiveNull() {
        entry("src", "pay", svc).set("enable", "0");
        entry("", "pay", svc);
        // A disabled configuration, an empty source key and an empty target key each give null
        // without calling the service, even though a row exists under the empty source.
        assertNull(new Invoker().consumeTask(task("src", WriteBackOperateEnum.PAY)));
        assertNull(new Invoker().consumeTask(task("", WriteBackOperateEnum.PAY)));
        WriteBackTask noTarget = task("src", WriteBackOperateEnum.PAY);
        noTarget.setEntityKey("");
        assertNull(new Invoker().consumeTask(noTarget));
        assertEquals(0, service.calls);
    }

    @Test
    void cacheReloadsOnRefreshOrADifferentVersion() {
        DynamicObject row = entry("src", "pay", svc);
        WriteBackTask task = task("src", WriteBackOperateEnum.PAY);
        assertEquals("execute:7", new Invoker().consumeTask(task));
        row.set("entry.service", svc + ".run");
        // The changed row is not seen yet, because the loaded configuration is expected to stay
        // cached.
        assertEquals("execute:7", new Invoker().consumeTask(task));
        // Refresh keys join source and target with ';', while the version key below uses ':' after
        // WRITE_BACK_CACHE_KEY.
        WriteBackConfigInvoker.refreshCache(Collections.singleton("src;" + target));
        assertEquals("run:7", new Invoker().consumeTask(task));
        row.set("entry.service", svc);
        // A new version value, other, in the shared writeBackCache region forces a reload, so the
        // row's service, set back to svc, gives execute again.
        FiCacheHelper.getSessionlessCacheInstance("writeBackCache")
                .put(WriteBackConfigInvoker.WRITE_BACK_CACHE_KEY + "src:" + target, "other", 1, TimeUnit.HOURS);
        assertEquals("execute:7", new Invoker().consumeTask(task));
    }
}
