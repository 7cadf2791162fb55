// Stand-in for the host platform (kd.bos): what forms showed (messages, notifications, opened forms...), kept so that a run can print it.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

public final class HostLog {
    private static final List<String> LINES = new ArrayList<>();

    private HostLog() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> all() {
        return new ArrayList<>(LINES);
    }

    /** Everything logged since the last drain. */
    public static synchronized List<String> drain() {
        List<String> copy = new ArrayList<>(LINES);
        LINES.clear();
        return copy;
    }
}
