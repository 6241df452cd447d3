/* Stand-in for the host platform's transaction handle: closing it ends the transaction. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        TX.OPEN.set(TX.OPEN.get() - 1);
    }
}
