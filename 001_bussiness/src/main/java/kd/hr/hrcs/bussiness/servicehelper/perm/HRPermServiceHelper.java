/*
 * Wraps HRBaseServiceHelper calls for HR permission data. It saves role and user data rules
 * together with their entry tables, saves user-role links, and deletes user data rules and field
 * permissions by id. It also resolves what the current user's admin groups grant. Each method
 * builds its own helper for one entity name, so the methods share no state. The admin-group
 * lookups all start from getAdminGroupIds, which reads the current user from RequestContext, and
 * they skip their follow-up query when that user has no matching group.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

public class HRPermServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRPermServiceHelper.class);

    /**
     * 保存角色数据规则
     */
    public static void saveRoleDataRules(DynamicObjectCollection roleDataRuleCol, DynamicObjectCollection roleDataRuleEntryCol, DynamicObjectCollection roleBDRuleEntryCol) {
        // The three collections are saved in header, entry, then base-data entry order, each
        // through its own helper. The method does not link entries to their headers, so callers
        // must set those references before the call.
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        HRBaseServiceHelper roleDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_roledataruleentry");
        HRBaseServiceHelper roleBDRuleEntryHelper = new HRBaseServiceHelper("hrcs_rolebdruleentry");

        roleDataRuleHelper.save(roleDataRuleCol);
        roleDataRuleEntryHelper.save(roleDataRuleEntryCol);
        roleBDRuleEntryHelper.save(roleBDRuleEntryCol);
    }

    /**
     * Only the id column of the user data rules whose userrolerelate is in the set is read; these
     * ids can be passed straight to deleteUserDataRuleAndEntry.
     */
    public static DynamicObjectCollection queryMultiUserDataRule(Set<Long> userRoleRelateIdSet) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        return roleDataRuleHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("userrolerelate", "in", userRoleRelateIdSet)});
    }

    /**
     * 删除用户数据规则及其分录
     *
     * @param ids 用户数据规则id
     */
    public static void deleteUserDataRuleAndEntry(List<Long> ids) {
        // hrcs_userdatarule
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // Header rows are deleted by their own ids, while the two entry tables below are deleted
        // through their userdatarule reference, so one id list drives all three deletes.
        roleDataRuleHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
        // hrcs_userdataruleentry
        HRBaseServiceHelper userDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userdataruleentry");
        userDataRuleEntryHelper.deleteByFilter(new QFilter[]{new QFilter("userdatarule", "in", ids)});
        // hrcs_userbdruleentry
        HRBaseServiceHelper userBdDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userbdruleentry");
        userBdDataRuleEntryHelper.deleteByFilter(new QFilter[]{new QFilter("userdatarule", "in", ids)});
    }

    /**
     * 保存用户与角色关联
     */
    public static void saveUserRoleRelate(DynamicObjectCollection userRoleRelateCol) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        roleDataRuleHelper.save(userRoleRelateCol);
    }

    /**
     * 保存用户数据规则
     */
    public static void saveUserDataRules(DynamicObjectCollection userDataRuleCol, DynamicObjectCollection userDataRuleEntryCol, DynamicObjectCollection userBDRuleEntryCol) {
        // Mirrors saveRoleDataRules for the user-level tables: the header, entry and base-data
        // entry collections are saved in that order, with no linking done here.
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper roleDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userdataruleentry");
        HRBaseServiceHelper roleBDRuleEntryHelper = new HRBaseServiceHelper("hrcs_userbdruleentry");
        roleDataRuleHelper.save(userDataRuleCol);
        roleDataRuleEntryHelper.save(userDataRuleEntryCol);
        roleBDRuleEntryHelper.save(userBDRuleEntryCol);
    }

    public static DynamicObjectCollection queryMultiUserFieldPerm(Set<Long> userRoleRelateIdSet) {
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // Filters on the userrolerealt field as it is spelled and returns ids only, which
        // deleteUserFieldPerm accepts.
        return userFieldHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("userrolerealt", "in", userRoleRelateIdSet)});
    }

    public static void deleteUserFieldPerm(List<Long> userFieldPermIds) {
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // Only field-permission rows with the given ids are deleted; no related table is touched.
        userFieldHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", userFieldPermIds)});
    }


    /**
     * 获取当前用户在指定领域下所属的管理员组id
     */
    public static List<Long> getAdminGroupIds() {
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        // Step one collects every admin group the current user belongs to from
        // perm_useradmingroup, using the user id held in RequestContext. The Set drops duplicate
        // memberships.
        DynamicObject[] adminGroupItems = userAdminGroupServiceHelper.query("usergroup.id", new QFilter[]{new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
        Set<Long> adminGroupIds = Arrays.stream(adminGroupItems).map(it -> it.getLong("usergroup.id")).collect(Collectors.toSet());
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroup");
        // Step two keeps only the groups flagged isdomain = "1" and bound to the fixed domain id,
        // so membership in any other group is ignored. Example: memberships {10, 20}, where only
        // 20 is such a domain group, give [20].
        DynamicObject[] items = adminGroupServiceHelper.query("id", new QFilter[]{new QFilter("id", "in", adminGroupIds), new QFilter("isdomain", "=", "1"), new QFilter("domain", "=", 1386267129346523136L)});
        return Arrays.stream(items).map(it -> it.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取让当前用户通过经理身份获得业务功能的业务单元
     */
    public static List<Long> getAdminGroupFunc(long currentHRbuCaFunc) {
        List<Long> adminGroupIds = getAdminGroupIds();
        // Returns without querying hrcs_admingroupfunc when the user has no domain admin group.
        if (adminGroupIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        HRBaseServiceHelper adminGroupFuncServiceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        // Each hrcs_admingroupfunc row matching one of the groups and the given function carries
        // an entryentity collection. The org id of every entry is flattened into one list, which
        // can repeat an org when two groups grant it.
        return Arrays.stream(adminGroupFuncServiceHelper.query("entryentity.org", new QFilter[]{new QFilter("admingroup.id", "in", adminGroupIds), new QFilter("bucafunc.id", "=", currentHRbuCaFunc)})).flatMap(it -> it.getDynamicObjectCollection("entryentity").stream()).map(it -> it.getLong("org.id")).collect(Collectors.toList());
    }

    /**
     * 获取当前用户管理员组的档案组织
     */
    public static List<Long> getUserPermFile() {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
        // Yields the org id of each hrcs_admingroupfile row for the user's groups, with no
        // de-duplication.
        return Arrays.stream(serviceHelper.query("org.id", new QFilter[]{new QFilter("admingroup.id", "in", adminGroupIds)})).map(it -> it.getLong("org.id")).collect(Collectors.toList());
    }

    /**
     * 获取当前用户管理员组的最小层级，没有管理员组时返回-1
     */
    public static long getUserGroupMinLevel() {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            return -1;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        // Takes the smallest level among the user's groups; orElse(-1) also covers a query that
        // returns no rows. Example: levels 3 and 1 give 1.
        return Arrays.stream(serviceHelper.query("level", new QFilter[]{new QFilter("id", "in", adminGroupIds)}))
                .mapToLong(it -> it.getLong("level"))
                .min().orElse(-1);
    }

    /**
     * 查询当前用户管理员组关联的项目，可按项目分类过滤
     *
     * @return 项目ids
     */
    public static List<Long> getStructProjects(Set<Long> otClassifyIds) {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            return Collections.emptyList();
        }
        HRBaseServiceHelper adminGroupOrgServiceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("admingroup.id", "in", adminGroupIds));
        // The set must not be null. An empty set adds no classify filter, so every project of the
        // groups is returned.
        if (!otClassifyIds.isEmpty()) {
            qFilters.add(new QFilter("struct.otclassify.id", "in", otClassifyIds));
        }
        // Several admin-org rows can point at the same struct, so distinct() keeps each project id
        // once, in first-seen order.
        return Arrays.stream(adminGroupOrgServiceHelper.query("adminorg.id,struct.id", HRPermCommonUtil.listToQFilters(qFilters))).map(it -> it.getLong("struct.id")).distinct().collect(Collectors.toList());
    }


    /**
     * 获取管理员组在指定项目下的行政组织
     */
    public static List<Long> getAdminGroupOrgTeams(List<Long> structProjectIds) {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            return Collections.emptyList();
        }
        HRBaseServiceHelper adminGroupOrgServiceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        // Admin-org rows are limited to the user's groups and to the given project ids.
        return Arrays.stream(adminGroupOrgServiceHelper.query("adminorg.id", new QFilter[]{new QFilter("admingroup.id", "in", adminGroupIds), new QFilter("struct", "in", structProjectIds)})).map(it -> it.getLong("adminorg_id")).collect(Collectors.toList());
    }
}
