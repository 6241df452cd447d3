/* Stand-in for the host platform's distributed-transaction params: a map of named params. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
