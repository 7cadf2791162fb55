/*
 * Checks which formula functions FunctionDataHelper offers an app. setUp builds four function
 * types that differ in ishrcom and in whether a scope row ties them to app hrcs, then spreads four
 * functions over them with different enable and status values. Each test asks for functions or a
 * tree and compares unique codes, collected into a sorted set so that order does not matter.
 */
package kd.hr.hrcs.bussiness.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Store;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.formula.function.FunctionDataHelper;

/**
 * The function lists the formula editor gets for an app (as the function micro-service asks for them).
 */
class FunctionDataHelperTest {

    private long common;
    private long scoped;
    private long history;

    @BeforeEach
    void setUp() {
        Store.clear();
        DBRoute hmp = new DBRoute("hmp");
        // The raw hmp tables are emptied here as well as by Store.clear(), so rows from an earlier
        // test cannot leak in.
        DB.execute(hmp, "delete from t_hrcs_functiontype", new Object[0]);
        DB.execute(hmp, "delete from t_hrcs_fttypeappscope", new Object[0]);
        long app = save("bos_devportal_bizapp", "number", "hrcs", null);
        common = type("COMMON", "Common", "1");
        scoped = type("SCOPED", "Scoped", "0");
        // Null leaves ishrcom unset; the second assertion treats this type as common.
        history = type("OLD", "Old", null);
        // A scoped type with no scope row and no functions; the tree's count of 7 depends on it
        // staying out.
        type("OTHER", "Other app", "0");
        // Ties SCOPED to app hrcs, so only that app sees F_AGE and F_DRAFT.
        DB.execute(hmp, "insert into t_hrcs_fttypeappscope (fid, fbasedataid) values (?, ?)", new Object[] {scoped, app});
        function("F_SUM", common, "1", "C");
        function("F_AGE", scoped, "1", "C");
        // Enabled but with status A, so the filtered query leaves it out.
        function("F_DRAFT", scoped, "1", "A");
        // Disabled, so it shows up only when all functions are asked for.
        function("F_OLD", history, "0", "C");
    }

    /**
     * Saves the type entity and writes a t_hrcs_functiontype row by SQL under the same id, number
     * and name. It then sets the name on the entity too, so both copies agree.
     */
    private long type(String number, String name, String isHrCom) {
        long id = save("hrcs_functiontype", "number", number, isHrCom);
        DB.execute(new DBRoute("hmp"), "insert into t_hrcs_functiontype (fid, fnumber, fname) values (?, ?, ?)",
            new Object[] {id, number, name});
        DynamicObject row = new HRBaseServiceHelper("hrcs_functiontype").loadDynamicObject(id);
        row.set("name", name);
        new HRBaseServiceHelper("hrcs_functiontype").updateOne(row);
        return id;
    }

    private static long save(String entity, String field, String value, String isHrCom) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set(field, value);
        if (isHrCom != null) {
            row.set("ishrcom", isHrCom);
        }
        return (Long) ((DynamicObject) helper.saveOne(row)).getPkValue();
    }

    /**
     * number and uniqueCode both get the code, which is what codes() reads back; name is the
     * lower-cased code.
     */
    private static void function(String code, long group, String enable, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_function");
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("number", code);
        row.set("uniqueCode", code);
        row.set("name", code.toLowerCase());
        row.set("group", group);
        row.set("enable", enable);
        row.set("status", status);
        helper.saveOne(row);
    }

    private static Set<String> codes(DynamicObject[] functions) {
        return Arrays.stream(functions).map(f -> f.getString("uniqueCode")).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void appGetsCommonScopedAndHistoryGroups() {
        // With all=false, hrcs sees F_SUM (common) and F_AGE (scoped to it); F_DRAFT fails on
        // status and F_OLD fails on enable.
        assertEquals(new TreeSet<>(Arrays.asList("F_AGE", "F_SUM")),
            codes(FunctionDataHelper.getFunctionArrayByAppNumber("hrcs", false, null, null)),
            "only enabled and audited functions unless all are asked for");
        assertEquals(new TreeSet<>(Arrays.asList("F_AGE", "F_DRAFT", "F_OLD", "F_SUM")),
            codes(FunctionDataHelper.getFunctionArrayByAppNumber("hrcs", true, null, null)),
            "a group from before scoping counts as common");
        // An app without a scope row sees only the common group and the ishrcom-null group: F_SUM
        // and F_OLD.
        assertEquals(new TreeSet<>(Arrays.asList("F_OLD", "F_SUM")),
            codes(FunctionDataHelper.getFunctionArrayByAppNumber("nosuchapp", true, null, null)));
    }

    @Test
    void excludedGroupsByNumberOrNameAreLeftOut() {
        // Excluding COMMON by number and SCOPED by its name Scoped leaves only the OLD group,
        // hence F_OLD.
        assertEquals(new TreeSet<>(Arrays.asList("F_OLD")), codes(FunctionDataHelper.getFunctionArrayByAppNumber("hrcs",
            true, Collections.singleton("COMMON"), Collections.singleton("Scoped"))));
    }

    @Test
    void treeHasOneLeafPerFunctionAndOneNodePerGroup() {
        List<TreeNodeItem> tree = FunctionDataHelper.getAllFunctionTreeItemByAppNumber("hrcs", null, null);
        // There are 4 function leaves plus 3 group nodes (COMMON, SCOPED, OLD), and OTHER is not
        // in scope. F_DRAFT and F_OLD are counted, since this call takes no enable filter.
        assertEquals(7, tree.size());
        assertEquals(3, tree.stream().filter(i -> "FC".equals(i.getCategory())).count());
        TreeNodeItem age = tree.stream().filter(i -> "F_AGE".equals(i.getId())).findFirst().get();
        // A leaf's parent id is its group's number, not its primary key.
        assertEquals("SCOPED", age.getParentId());
    }
}
