/*
 * Resets the host store, the open form views and the host log before each test, then loads
 * dyna-data.json from the test classpath. Each dynamic-permission test therefore starts from the
 * same rows, with no leftover views or messages. Subclasses use the static helpers to open
 * screens, read a control's state and search a drained log.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** The launcher's data of the dynamic-permission screens (dyna-data.json), loaded afresh per test. */
abstract class DynaTestBase {

    @BeforeEach
    void loadData() throws IOException {
        Host.reset();
        FormView.reset();
        HostLog.drain();
        try (InputStream in = DynaTestBase.class.getResourceAsStream("/dyna-data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads kv in pairs as key, value, key, value, so open("f", "a", 1) passes {a=1}. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    static FormView open(String formId, Object... kv) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        return FormView.open(formId, params);
    }

    static String state(FormView view, String key) {
        return view.getControl(key).describeState();
    }

    static boolean shown(List<String> log, String prefix) {
        return log.stream().anyMatch(l -> l.startsWith(prefix));
    }
}
