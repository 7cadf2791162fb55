// Stand-in for the host platform (kd.bos): one batch of base-data log entries (a log type and
// its rows, each a map of log columns).
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {
    private final String type;
    private final List<Map<String, Object>> rows;
    private final boolean async;

    public BDLogInfo(String type, List<Map<String, Object>> rows, boolean async) {
        this.type = type;
        this.rows = rows;
        this.async = async;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public boolean isAsync() {
        return async;
    }
}
