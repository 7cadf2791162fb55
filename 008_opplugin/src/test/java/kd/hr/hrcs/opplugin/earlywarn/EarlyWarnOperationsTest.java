/*
 * Every test starts from `Host.reset` plus the classpath file earlywarn-ops.json. It then drives
 * operations through `Host.op` by entity, operation key, record id and optional option variables.
 * Success is judged from `OperationResult.isSuccess` and from `errors`, which joins all messages
 * so a single contains check covers them. Where an outcome must be visible in the data, `count`
 * queries the store. The numeric ids name records of that file, so changing the file can change
 * what each assertion means.
 */
package kd.hr.hrcs.opplugin.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/**
 * The early-warning entities' op plug-ins and validators, run by operation key as the launcher's
 * "op" does: each once on a record it lets through (saved) and once on a record it refuses.
 */
class EarlyWarnOperationsTest {

    @BeforeEach
    void setUp() throws IOException {
        // Reset comes before load so each test begins from the file's data, not from rows an
        // earlier test deleted or loaded.
        Host.reset();
        // `getResourceAsStream` returns null when the file is not on the test classpath, and the
        // read that follows then fails with a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/earlywarn-ops.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A null options map runs the operation with no option variables.
     */
    private static OperationResult op(String entity, String opKey, long id) {
        return op(entity, opKey, id, null);
    }

    private static OperationResult op(String entity, String opKey, long id, Map<String, String> options) {
        return Host.op(entity, opKey, new Object[]{id}, options);
    }

    /**
     * The messages are joined with newlines; the same text is passed as the assertion message so a
     * failure prints what was reported.
     */
    private static String errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining("\n"));
    }

    /**
     * Only the id column is fetched, because just the number of rows passing the filter matters.
     */
    private static int count(String entity, String filter) {
        return Host.query(entity, "id", filter).size();
    }

    @Test
    void pluginNumberMayHoldOnlyLettersDigitsAndUnderscore() {
        assertTrue(op("hrcs_warnsceneplugin", "save", 401).isSuccess());
        OperationResult bad = op("hrcs_warnsceneplugin", "save", 402);
        assertFalse(bad.isSuccess());
        assertTrue(errors(bad).contains("编码请输入英文大小写、数字或“_”"), errors(bad));
    }

    @Test
    void objectTemplateUsedByScenesCanNotBeDeletedNorDisabled() {
        assertTrue(op("hrcs_warnobjtpl", "delete", 102).isSuccess());
        // The success flag alone is not trusted; the count shows the row really left the store.
        assertEquals(0, count("hrcs_warnobjtpl", "id = 102"));

        OperationResult delete = op("hrcs_warnobjtpl", "delete", 101);
        assertFalse(delete.isSuccess());
        // Refusing the delete names every referencing scene, including one that only the disable
        // case leaves out.
        assertTrue(errors(delete).contains("“试用期到期”") && errors(delete).contains("“未被引用的场景”"), errors(delete));
        // only an enabled scene stops the disable
        OperationResult disable = op("hrcs_warnobjtpl", "disable", 101);
        assertFalse(disable.isSuccess());
        assertTrue(errors(disable).contains("“试用期到期”") && !errors(disable).contains("未被引用"), errors(disable));
        // A refused disable must leave the template enabled, with enable stored as '1'.
        assertEquals(1, count("hrcs_warnobjtpl", "id = 101 and enable = '1'"));
    }

    @Test
    void sceneSaveChecksCommonConditionsDataFilterAndFieldsSchemesUse() {
        assertTrue(op("hrcs_warnscene", "save", 202).isSuccess());

        OperationResult bad = op("hrcs_warnscene", "save", 203);
        assertFalse(bad.isSuccess());
        assertTrue(errors(bad).contains("条件“年龄”的值不能为空。"), errors(bad));
        assertTrue(errors(bad).contains("请按要求填写“常用条件”第1行：“描述”；"), errors(bad));

        // scheme SCH_PROB's condition reads hrpi_person.age: the save must still offer that field
        OperationResult dropsField = op("hrcs_warnscene", "save", 201);
        assertFalse(dropsField.isSuccess());
        assertTrue(errors(dropsField).contains("引用了字段hrpi_person.age"), errors(dropsField));
        String queryFields = "[{\"fieldAlias\":\"hrpi_person.age\"}]";
        // The save reads the queryFields option: supplying the alias the scheme uses turns the
        // refused save into a successful one.
        assertTrue(op("hrcs_warnscene", "save", 201, Collections.singletonMap("queryFields", queryFields)).isSuccess());

        // SCH_PROB's message reads hrpi_person.name after a bracketed tag: that field must stay too
        Host.load("{\"hrcs_warnmsgconf\": [{\"id\": 501, \"sourceid\": 301, \"msgmain\": \"[提醒] [#hrpi_person.name]仍在试用期\"}]}");
        // Same queryFields as the passing save, so the refusal can only come from the message
        // configuration loaded just before.
        OperationResult dropsMsgField = op("hrcs_warnscene", "save", 201, Collections.singletonMap("queryFields", queryFields));
        assertFalse(dropsMsgField.isSuccess());
        assertTrue(errors(dropsMsgField).contains("引用了字段hrpi_person.name"), errors(dropsMsgField));
    }

    @Test
    void sceneNextStepNeedsNumberNameAndDescriptionAndDeleteIsRefusedWhileSchemesUseIt() {
        assertTrue(op("hrcs_warnscene", "nextstep", 201).isSuccess());
        OperationResult missing = op("hrcs_warnscene", "nextstep", 204);
        // this validator leaves the record number out of its messages
        assertEquals("请按要求填写“描述”。", errors(missing));
        Host.load("{\"hrcs_warnscene\": [{\"id\": 205, \"description\": {\"zh_CN\": \"无编码和名称\"}}]}");
        // Several missing fields are listed in one message, joined by "、".
        assertEquals("请按要求填写“编码”、“名称”。", errors(op("hrcs_warnscene", "nextstep", 205)));

        assertTrue(op("hrcs_warnscene", "delete", 202).isSuccess());
        OperationResult used = op("hrcs_warnscene", "delete", 201);
        assertFalse(used.isSuccess());
        assertTrue(errors(used).contains("\"试用期方案\""), errors(used));
        // The refused delete must leave scene 201 stored.
        assertEquals(1, count("hrcs_warnscene", "id = 201"));
    }

    @Test
    void schemeSaveChecksPeriodRequiredConditionsRangeAndExpression() {
        assertTrue(op("hrcs_warnscheme", "save", 301).isSuccess());

        assertTrue(errors(op("hrcs_warnscheme", "save", 302)).contains("监控周期结束日期"));
        // in a batch the second scheme's period is checked too
        assertTrue(errors(Host.op("hrcs_warnscheme", "save", new Object[]{301L, 302L}, null)).contains("监控周期结束日期"));
        assertTrue(errors(op("hrcs_warnscheme", "save", 303)).contains("缺少常用条件中的必填条件[年龄]"));
        String range = errors(op("hrcs_warnscheme", "save", 304));
        assertTrue(range.contains("可选范围“[18,60]”未包含70"), range);
        // Both problems of scheme 304 appear in one result, so the save reports every failed check
        // rather than stopping at the first.
        assertTrue(range.contains("条件逻辑表达式的括号个数不匹配"), range);
    }
}
