/*
 * Gives each administrator-group test a fresh start. It resets the host store and form views and
 * drains old log lines, so a later drain holds only that test's messages. It then loads
 * launch/admin-data.json through a path relative to the working directory.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The data the administrator-group and role-component screens run on (the launcher's
 * launch/admin-data.json), loaded afresh per test.
 */
public abstract class AdminTestBase {

    /**
     * Ids of administrator groups in that data; the tests use HR as the source group and EAST as
     * the parent of SHANGHAI.
     */
    protected static final long HR = 1500000000000000501L;
    protected static final long EAST = 1500000000000000502L;
    protected static final long SHANGHAI = 1500000000000000503L;
    protected static final long WEST = 1500000000000000504L;

    @BeforeEach
    void loadData() throws IOException {
        Host.reset();
        FormView.reset();
        HostLog.drain();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/admin-data.json")), StandardCharsets.UTF_8));
    }

    protected static String state(FormView view, String key) {
        return view.getControl(key).describeState();
    }
}
