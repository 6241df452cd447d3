/*
 * Example: stores two write-back configuration entries as the host would, registers the target
 * service, and runs one payment write-back task through a WriteBackConfigInvoker subclass.
 */
package kd.fi.cas.example;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.WriteBackConfigInvoker;
import kd.fi.cas.business.writeback.task.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * Stores the pay and audit entries for cas_paybill to ap_finapbill, registers the service object,
 * then consumes one PAY task for bill 1001 and prints the result and the params.
 */
public class WriteBackExample {

    /** The target app's service. */
    public static class PayWriteBackService {

        /**
         * Called for an entry whose service string names no method, as the audit entry does.
         */
        public String execute(Long billPk, String operation) {
            return "bill " + billPk + " written back for " + operation;
        }

        /**
         * Named by the pay entry, so the PAY task in main ends up here.
         */
        public String writeBack(Long billPk, String operation) {
            return "bill " + billPk + " marked paid by " + operation;
        }
    }

    /** The caller's invoker: the call's params are the bill pk and the operation. */
    static class PayWriteBackInvoker extends WriteBackConfigInvoker {

        @Override
        protected Object[] getInvokeParams(WriteBackTask task) {
            // Two params, the bill pk and the operation value, such as 1001 and "pay"; the stub
            // dispatcher matches methods by name and param count, so both service methods take
            // two.
            return new Object[] {task.getBillPk(), task.getOperation().getValue()};
        }
    }

    public static void main(String[] args) {
        storeEntry("audit", "fi.ap.PayWriteBackService");
        storeEntry("pay", "fi.ap.PayWriteBackService.writeBack");
        // Registers under fi, ap and PayWriteBackService, the first three dot-separated parts of
        // both service strings.
        DispatchServiceHelper.register("fi", "ap", "PayWriteBackService", new PayWriteBackService());

        WriteBackTask task = new WriteBackTask();
        task.setSourceEntityKey("cas_paybill");
        task.setEntityKey("ap_finapbill");
        task.setOperation(WriteBackOperateEnum.PAY);
        task.setBillPk(1001L);

        String result = new PayWriteBackInvoker().consumeTask(task);
        System.out.println("service returned: " + result);
        // The invoker fills the built params back onto the task, so this prints [1001, pay].
        System.out.println("params filled back: " + Arrays.toString(task.getParams()));
    }

    private static void storeEntry(String operation, String service) {
        DynamicObject row = new DynamicObject();
        row.set("id", 1L);
        row.set("sourceentity", "cas_paybill");
        row.set("targetentity", "ap_finapbill");
        row.set("enable", "1");
        row.set("matchoperation", true);
        row.set("entry.invoketype", "direct");
        row.set("entry.operation", operation);
        row.set("entry.service", service);
        row.set("entry.isnew", true);
        QueryServiceHelper.store("cas_writebackconfig", row);
    }
}
