/*
 * Stand-in for the host platform's transaction handle: holds the transaction's writes and, on
 * close, commits them unless the transaction is marked for rollback.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private final List<Runnable> writes = new ArrayList<>();
    private boolean rollback;

    /** Holds a write until the transaction commits. */
    public void write(Runnable write) {
        writes.add(write);
    }

    /** Marks the transaction so that closing it drops its writes. */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        if (!rollback) {
            writes.forEach(Runnable::run);
        }
    }
}
