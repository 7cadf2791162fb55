/*
 * Gives each screen test a fresh host: before every test it clears the stored data, the open views
 * and the log, then loads the launcher's screen data.
 */
package kd.hr.hrcs.formplugin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The data the screens run on (the launcher's screens-data.json), loaded afresh per test.
 */
public abstract class ScreensTestBase {

    @BeforeEach
    protected void loadData() throws IOException {
        Host.reset();
        FormView.reset();
        // The log is emptied here so a test's log assertions see only lines written during that
        // test.
        HostLog.drain();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/screens-data.json")), StandardCharsets.UTF_8));
    }

    /**
     * Reads the described state of the control with this key, which the tests search with
     * contains.
     */
    protected static String state(FormView view, String key) {
        return view.getControl(key).describeState();
    }
}
