/* Stand-in for the host platform's transactions: counts the transactions open in this thread. */
package kd.bos.db.tx;

public class TX {

    static final ThreadLocal<Integer> OPEN = ThreadLocal.withInitial(() -> 0);

    public static boolean inTX() {
        return OPEN.get() > 0;
    }

    /** Opens a transaction for this thread, ended by closing the handle. */
    public static TXHandle requiresNew() {
        OPEN.set(OPEN.get() + 1);
        return new TXHandle();
    }
}
