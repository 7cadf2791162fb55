package kd.hr.hrcs.formplugin.web.ui9;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The data the issue-9 screens run on (the launcher's screens-data.json), loaded afresh per test.
 */
abstract class ScreensTestBase {

    @BeforeEach
    void loadData() throws IOException {
        Host.reset();
        FormView.reset();
        HostLog.drain();
        try (InputStream in = ScreensTestBase.class.getResourceAsStream("/ui9-screens.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String state(FormView view, String key) {
        return view.getControl(key).describeState();
    }
}
