/* Stand-in for the host platform's transactions: keeps the transactions open in this thread. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static boolean inTX() {
        return !OPEN.get().isEmpty();
    }

    /** Opens a transaction for this thread, ended by closing the handle. */
    public static TXHandle requiresNew() {
        TXHandle tx = new TXHandle();
        OPEN.get().push(tx);
        return tx;
    }

    /** The innermost open transaction of this thread, or null outside one. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }
}
