/*
 * Each test loads log types and logs into the host, runs PermLogArchiveTask and then
 * PermLogDeleteTask by name, and checks which numbers remain in hrcs_permlog and
 * hrcs_permlogarchive. Times are built from local midnight, so each log falls just before or
 * exactly on a cutoff.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

/**
 * The permission-log jobs, run by name as the scheduler (and the launcher's task command) runs
 * them: archiving moves logs older than their type's archive period into the archive; deleting
 * drops archived logs older than their type's retention.
 */
class PermLogTasksTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void archiveThenDeleteAsTheLauncherRunsThem() throws Exception {
        // Loads the shared launch data set; after archiving only L2 stays live, and the archive
        // holds its own A rows plus L1, L3 and L4.
        Host.load(new String(Files.readAllBytes(Paths.get("launch/permlog-data.json")), StandardCharsets.UTF_8));
        Host.task("PermLogArchiveTask", Collections.emptyMap());
        assertEquals(List.of("L2"), numbers("hrcs_permlog"));
        assertEquals(List.of("A1", "A2", "A3", "L1", "L3", "L4"), numbers("hrcs_permlogarchive"));
        // Archived log 3201 keeps its modifier, modify time and base-info entry values from the
        // live row.
        DynamicObject l1 = Host.query("hrcs_permlogarchive", "modifier,modifytime,baseinfoentry.baseinfo_afterdata", "id = 3201").get(0);
        assertEquals(1L, l1.getLong("modifier"));
        assertEquals("2020-01-02 09:00:00", format(l1.getDate("modifytime")));
        assertEquals("B", l1.getString("baseinfoentry.baseinfo_afterdata"));

        Host.task("PermLogDeleteTask", Collections.emptyMap());
        // Deleting keeps only A2 of the archive.
        assertEquals(List.of("A2"), numbers("hrcs_permlogarchive"));
    }

    @Test
    void theCutoffIsTheStartOfTheDayPeriodMinusOneDaysAgo() {
        // a 2-day period keeps what was created since yesterday 00:00
        Date yesterday = startOfToday(-1);
        Map<String, Object> data = new HashMap<>();
        data.put("hrcs_permlogtype", List.of(type(1, 2, 2)));
        data.put("hrcs_permlog", List.of(
                log(11, "just-too-old", 1, new Date(yesterday.getTime() - 1000)),
                log(12, "on-the-cutoff", 1, yesterday)));
        data.put("hrcs_permlogarchive", List.of(
                log(21, "archived-too-old", 1, new Date(yesterday.getTime() - 1000)),
                log(22, "archived-on-the-cutoff", 1, yesterday)));
        Host.load(JSON.toJSONString(data));

        // A log exactly on the cutoff stays and one a second earlier is moved; the delete task
        // applies the same boundary to the archive.
        Host.task("PermLogArchiveTask", Collections.emptyMap());
        assertEquals(List.of("on-the-cutoff"), numbers("hrcs_permlog"));
        Host.task("PermLogDeleteTask", Collections.emptyMap());
        assertEquals(List.of("archived-on-the-cutoff"), numbers("hrcs_permlogarchive"));
    }

    @Test
    void nonPositivePeriodsFallBackTo30And90Days() {
        Map<String, Object> data = new HashMap<>();
        // Periods of 0 and -5 both fall back to 30 days to archive and 90 to retain, which gives
        // cutoffs 29 and 89 days before today's midnight.
        data.put("hrcs_permlogtype", List.of(type(1, 0, 0), type(2, -5, -5)));
        data.put("hrcs_permlog", List.of(
                log(11, "31-days", 1, startOfToday(-30)), log(12, "29-days", 2, startOfToday(-28))));
        data.put("hrcs_permlogarchive", List.of(
                log(21, "91-days", 2, startOfToday(-90)), log(22, "89-days", 1, startOfToday(-88))));
        Host.load(JSON.toJSONString(data));

        // "31-days" (30 days back) is past the 29-day cutoff and moves, while "29-days" (28 back)
        // stays.
        Host.task("PermLogArchiveTask", Collections.emptyMap());
        assertEquals(List.of("29-days"), numbers("hrcs_permlog"));
        // "91-days" (90 back) is past the 89-day cutoff and is deleted, while "31-days", just
        // archived, and "89-days" (88 back) are kept.
        Host.task("PermLogDeleteTask", Collections.emptyMap());
        assertEquals(List.of("31-days", "89-days"), numbers("hrcs_permlogarchive"));
    }

    @Test
    void moreLogsThanOneBatchAreAllArchived() {
        List<Map<String, Object>> logs = new ArrayList<>();
        for (int i = 0; i < 1003; i++) {
            // Logs 400 to 406 days old, all far past type 1's 30-day period.
            logs.add(log(10_000 + i, "old-" + i, 1, startOfToday(-400 - i % 7)));
        }
        logs.add(log(9_999, "new", 1, startOfToday(0)));
        Map<String, Object> data = new HashMap<>();
        data.put("hrcs_permlogtype", List.of(type(1, 30, 90)));
        data.put("hrcs_permlog", logs);
        Host.load(JSON.toJSONString(data));

        Host.task("PermLogArchiveTask", Collections.emptyMap());
        assertEquals(List.of("new"), numbers("hrcs_permlog"));
        // Every one of the 1003 old logs reaches the archive, none lost between batches.
        assertEquals(1003, Host.query("hrcs_permlogarchive", "id", null).size());
    }

    /**
     * Log type with archiveperiod and archiveretaindays in days; archiveDays drives the archive
     * task and retainDays the delete task.
     */
    private static Map<String, Object> type(long id, int archiveDays, int retainDays) {
        Map<String, Object> type = new HashMap<>();
        type.put("id", id);
        type.put("number", "T" + id);
        type.put("archiveperiod", archiveDays);
        type.put("archiveretaindays", retainDays);
        return type;
    }

    /**
     * Log row with its creation time as a text timestamp, the form Host.load is fed here.
     */
    private static Map<String, Object> log(long id, String number, long typeId, Date createTime) {
        Map<String, Object> log = new HashMap<>();
        log.put("id", id);
        log.put("number", number);
        log.put("logtype", typeId);
        log.put("createtime", format(createTime));
        return log;
    }

    /**
     * Local midnight today shifted by days; negative values go into the past, so -1 gives
     * yesterday 00:00.
     */
    private static Date startOfToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Numbers of all rows of an entity, sorted so the assertions do not depend on row order.
     */
    private static List<String> numbers(String entity) {
        return Host.query(entity, "number", null).stream().map(row -> row.getString("number")).sorted()
                .collect(Collectors.toList());
    }
}
