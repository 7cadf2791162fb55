/*
 * Builds an organization tree in the store (ROOT with children A and B, C under A, D under C) and
 * gives A, C and D strategies under BU_A and B under BU_B, in both hrcs_orgstrategy and
 * hrcs_empstrategy. batchModifyStrategyByOrg takes one parameter map per moved organization. The
 * tests expect the moved organization and its descendants to take the new parent's HR business
 * unit in their strategy entries and in the strategy-entry tables, while other organizations and
 * refused requests keep their data. getHrBuByBusinessType is checked on the same data.
 */
package kd.hr.hrcs.bussiness.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Management strategies follow an organization that moves to another parent, together with its
 * descendants.
 */
class StrategyApiServiceHelperTest {

    static final long ROOT = 10L;
    static final long A = 11L;
    static final long B = 12L;
    static final long C = 13L;
    static final long D = 14L;
    static final long BU_A = 201L;
    static final long BU_B = 202L;

    /**
     * Id of the business field row, set in setUp and written into every strategy entry and
     * strategy-entry row.
     */
    private long field;
    /**
     * Id of business type BT1, which field 701 points to and which getHrBuByBusinessType is
     * queried with.
     */
    private long businessType;

    @BeforeEach
    void setUp() {
        // Empties the store so each test rebuilds the tree and the strategies from scratch.
        Store.clear();
        // The long numbers written here join the ancestors' numbers with "!", matching the parent
        // links, so R!A!C!D places D under C.
        org(ROOT, 0L, "R");
        org(A, ROOT, "R!A");
        org(B, ROOT, "R!B");
        org(C, A, "R!A!C");
        org(D, C, "R!A!C!D");
        row("hrcs_hrbu", BU_A, "number", "BU_A");
        row("hrcs_hrbu", BU_B, "number", "BU_B");
        // Strategy type 501, with strategytype 0, is the default type every strategy and entry
        // refers to.
        row("hrcs_strategytype", 501L, "strategytype", "0");
        businessType = row("hrcs_businesstype", 601L, "number", "BT1");
        field = row("hrcs_bussinessfield", 701L, "bussinesstype", businessType);
        // Both strategy entities get the same four strategies, so each assertion below runs once
        // per entity.
        for (String entity : new String[] {"hrcs_orgstrategy", "hrcs_empstrategy"}) {
            strategy(entity, A, BU_A);
            strategy(entity, B, BU_B);
            strategy(entity, C, BU_A);
            strategy(entity, D, BU_A);
        }
        // Only the employee strategy-entry table gets C's row here; the organization one is added
        // by the test that needs it.
        strategyEntry("hrcs_empstrentry");
    }

    /** A strategy entry of C's under BU_A, as the projects read them. */
    private HRBaseServiceHelper strategyEntry(String entity) {
        // Writes one enabled row of C's under BU_A for the business field and returns the helper,
        // so a test can query the same entity afterwards.
        HRBaseServiceHelper strEntry = new HRBaseServiceHelper(entity);
        DynamicObject entry = strEntry.generateEmptyDynamicObject();
        entry.set("orgteam", C);
        entry.set("bussinessfield", field);
        entry.set("hrbu", BU_A);
        entry.set("enable", "1");
        strEntry.saveOne(entry);
        return strEntry;
    }

    /**
     * Saves a row with an explicit id and one field, and returns that id so setUp can keep it.
     */
    static long row(String entity, long id, String field, Object value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("id", id);
        row.set(field, value);
        helper.saveOne(row);
        return id;
    }

    /**
     * Each organization gets a haos_adminorghr row and a current haos_adminorgstruct row in
     * structure project 1010; the root (parent 0) is saved without a parent on either.
     */
    static void org(long id, long parent, String longNumber) {
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("haos_adminorghr");
        DynamicObject org = orgs.generateEmptyDynamicObject();
        org.set("id", id);
        org.set("number", longNumber);
        if (parent != 0L) {
            org.set("parent", parent);
        }
        orgs.saveOne(org);
        HRBaseServiceHelper structs = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject struct = structs.generateEmptyDynamicObject();
        struct.set("adminorg", id);
        if (parent != 0L) {
            struct.set("parentorg", parent);
        }
        struct.set("structlongnumber", longNumber);
        struct.set("iscurrentversion", "1");
        struct.set("structproject", 1010L);
        structs.saveOne(struct);
    }

    private void strategy(String entity, long orgTeam, long hrBu) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject strategy = helper.generateEmptyDynamicObject();
        strategy.set("orgteam", orgTeam);
        strategy.set("defstrategytype", 501L);
        strategy.set("hrbu", hrBu);
        // One entry per strategy, for the shared business field, repeating the organization and
        // business unit of its header.
        DynamicObject entry = strategy.getDynamicObjectCollection("entryentity").addNew();
        entry.set("bussinessfield", field);
        entry.set("entrydefstrategy", 501L);
        entry.set("entryorgteam", orgTeam);
        entry.set("entryhrbu", hrBu);
        helper.saveOne(strategy);
    }

    /**
     * Builds the parameter map for one organization changing parent with no change of organization
     * type; newParent may be null to test the refusal.
     */
    static Map<String, Object> move(long org, Long newParent) {
        Map<String, Object> param = new HashMap<>();
        param.put("orgTeamId", org);
        param.put("parentOrgTeamId", newParent);
        param.put("parentChange", true);
        param.put("orgTypeChange", false);
        param.put("orgTypeId", 0L);
        param.put("oldOrgTypeId", 0L);
        return param;
    }

    /**
     * Reads the business unit of the first entry of the organization's strategy; each strategy
     * built here has exactly one entry.
     */
    static long entryHrBu(String entity, long orgTeam) {
        DynamicObject strategy = new HRBaseServiceHelper(entity)
            .loadDynamicObject(new QFilter[] {new QFilter("orgteam", "=", orgTeam)});
        return strategy.getDynamicObjectCollection("entryentity").get(0).getLong("entryhrbu.id");
    }

    @Test
    void movedOrganizationAndItsDescendantsTakeTheNewParentsHrBu() {
        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(
            Collections.singletonList(move(C, B)));

        // The message is passed so a failure shows why the call was refused.
        assertTrue(result.isSuccess(), result.getMessage());
        for (String entity : new String[] {"hrcs_orgstrategy", "hrcs_empstrategy"}) {
            assertEquals(BU_B, entryHrBu(entity, C), entity);
            assertEquals(BU_B, entryHrBu(entity, D), entity + ": the descendant follows");
            // A, C's former parent, is not moved and keeps BU_A.
            assertEquals(BU_A, entryHrBu(entity, A), entity + ": the old parent keeps its own");
        }
        DynamicObject strEntry = new HRBaseServiceHelper("hrcs_empstrentry").queryOne("hrbu",
            new QFilter[] {new QFilter("orgteam", "=", C)});
        assertEquals(BU_B, strEntry.getLong("hrbu.id"), "the strategy entries the projects read follow too");
    }

    @Test
    void theOrganizationStrategyEntriesFollowUnderTheirOwnType() {
        HRBaseServiceHelper strEntry = strategyEntry("hrcs_orgstrentry");
        assertTrue(StrategyApiServiceHelper.batchModifyStrategyByOrg(Collections.singletonList(move(C, B))).isSuccess());
        assertEquals(BU_B, strEntry.queryOne("hrbu", new QFilter[] {new QFilter("orgteam", "=", C)}).getLong("hrbu.id"));
    }

    @Test
    void aMoveWithoutTheNewParentIsRefusedAndChangesNothing() {
        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(
            Collections.singletonList(move(C, null)));

        // With parentOrgTeamId null the whole call fails with a message naming the key, and C
        // keeps BU_A.
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("parentOrgTeamId is null"));
        assertEquals(BU_A, entryHrBu("hrcs_orgstrategy", C));

        Map<String, Object> nothing = move(C, B);
        // parentChange false with a valid parent is refused as well.
        nothing.put("parentChange", false);
        assertFalse(StrategyApiServiceHelper.batchModifyStrategyByOrg(Collections.singletonList(nothing)).isSuccess());
    }

    @Test
    void hrBuOfBusinessTypesIsFoundByOrganization() {
        Map<Long, java.util.Set<Long>> query = Collections.singletonMap(C, Collections.singleton(businessType));
        // C maps to business type BT1; with 1030 as the second argument the lookup returns C's
        // BU_A, and with 1 it returns nothing.
        java.util.List<Map<String, Long>> found = StrategyApiServiceHelper.getHrBuByBusinessType(query, 1030L);
        assertEquals(1, found.size());
        assertEquals(Long.valueOf(BU_A), found.get(0).get("hrBuId"));
        assertTrue(StrategyApiServiceHelper.getHrBuByBusinessType(query, 1L).isEmpty(), "no organization entries");
    }
}
