/*
 * Loads the dynamic authorization schemes tied to a scene, then works out, for one batch of
 * data-source persons, which existing user-role assignments each scheme must revoke and which
 * permission files it must grant. Each scheme is a DynaScheme built by getDynaSchemeByScene.
 * calSchemeNeedCancelRelat and calSchemeNeedAssignPermFiles store their results on each scheme.
 * doCancelRelats later reads the stored cancel sets, so it must run after
 * calSchemeNeedCancelRelat. Schemes with auth action "1" are skipped by both cancel steps, "2" is
 * skipped by the assign step, and "3" passes through both. Rule checks go to
 * DynaSchemeMatchService with scene code "2" for cancelling and "1" for assigning.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.DepInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.UserRoleRelat;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaDs;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPerson;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 动态授权方案
 */
@ExcludeFromJacocoGeneratedReport
public class DynaSchemeService {

    private static final Log LOGGER = LogFactory.getLog(DynaSchemeService.class);

    /**
     * 根据场景应用动态授权方案
     *
     * @param sceneId 场景id
     * @param assignDynaDs 数据源
     * @param billEntityNumber 业务实体
     * @return 授权方案
     */
    public static List<DynaScheme> getDynaSchemeByScene(Long sceneId, final DynaDs assignDynaDs,
                                                        final String billEntityNumber) {
        // The same entity is queried twice: first for the sourcevid of each qualifying row, then
        // for full scheme data where id is in those vids, so the returned schemes are the rows
        // whose id is a qualifying row's sourcevid.
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        // 获取启用状态的授权方案
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(16);
        // A scheme qualifies if the scene appears in either its assign-scene entries or its
        // cancel-scene entries; that or-ed filter is placed in the list beside the version, enable
        // and status filters, and each element of the resulting array must hold.
        QFilter aFilter = new QFilter("assignsceneentry.assignscene.id", QCP.equals, sceneId);
        QFilter bFilter = new QFilter("cancelsceneentry.cancelscene.id", QCP.equals, sceneId);
        QFilter version = new QFilter("iscurrentversion", QCP.equals, "1");
        QFilter enable = new QFilter("enable", QCP.equals, "1");
        QFilter status = new QFilter("status", QCP.equals, "C");
        QFilter filter = aFilter.or(bFilter);
        filterList.add(version);
        filterList.add(filter);
        filterList.add(enable);
        filterList.add(status);
        DynamicObjectCollection schemeVidColl = schemeHelper.queryOriginalCollection("sourcevid",
                HRPermCommonUtil.listToQFilters(filterList));
        // The set collapses duplicate sourcevid values before they feed the id-in filter of the
        // second query.
        Set<Long> schemeVidSet = schemeVidColl.stream().map(dyna -> dyna.getLong("sourcevid"))
                .collect(Collectors.toSet());

        DynamicObject[] schemeDynArr = schemeHelper.query(
                "id,name,assigndays,containmanualassign,authaction,condition,"
                        + "assignsceneentry.assignscene,"
                        + "assignsceneentry.assignpersonitem,"
                        + "cancelsceneentry.cancelscene,"
                        + "cancelsceneentry.cancelpersonitem,"
                        + "roleentry.role,"
                        + "roleentry.customenable",
                new QFilter[] {new QFilter("id", QCP.in, schemeVidSet)});
        List<DynaScheme> schemeList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject schemeDyn : schemeDynArr) {
            DynaScheme scheme = new DynaScheme();
            scheme.setId(schemeDyn.getLong("id"));
            scheme.setNumber(schemeDyn.getString("number"));
            scheme.setName(schemeDyn.getString("name"));
            scheme.setAuthAction(schemeDyn.getString("authaction"));
            scheme.setCondition(schemeDyn.getString("condition"));
            scheme.setContainManualAssign(schemeDyn.getBoolean("containmanualassign"));
            // The day count is reduced by one so the span includes its start day; for example 365
            // becomes 364, while 0 or a negative value is kept unchanged.
            int assignDays = schemeDyn.getInt("assigndays");
            // 足年日期
            if (assignDays >= 1) {
                assignDays = assignDays - 1;
            }
            scheme.setAssignDays(assignDays);
            scheme.setSceneId(sceneId);

            // 分配场景人员个体范围
            DynamicObjectCollection assignSceneColl = schemeDyn.getDynamicObjectCollection("assignsceneentry");
            // Only the entry whose scene equals sceneId sets the person item; if several entries
            // match, the last one wins, and a scheme found only through its cancel entries gets no
            // assign item from this loop.
            for (DynamicObject assignSceneDyna : assignSceneColl) {
                Long id = assignSceneDyna.getLong("assignscene.id");
                if (Objects.equals(id, sceneId)) {
                    Long assignPersonItemId = assignSceneDyna.getLong("assignpersonitem.id");
                    scheme.setAssignPersonItemId(assignPersonItemId);
                }
            }
            // 取消场景人员个体范围
            DynamicObjectCollection cancelSceneColl = schemeDyn.getDynamicObjectCollection("cancelsceneentry");
            // Mirrors the assign loop: the last cancel entry for this scene sets the cancel person
            // item, and a scheme found only through its assign entries gets none here.
            for (DynamicObject cancelSceneDyna : cancelSceneColl) {
                Long id = cancelSceneDyna.getLong("cancelscene.id");
                if (Objects.equals(id, sceneId)) {
                    Long cancelPersonItemId = cancelSceneDyna.getLong("cancelpersonitem.id");
                    scheme.setCancelPersonItemId(cancelPersonItemId);
                }
            }

            // 角色集合
            List<SceneRoleInfo> roleList = Lists.newArrayListWithExpectedSize(16);
            DynamicObjectCollection roleColl = schemeDyn.getDynamicObjectCollection("roleentry");
            // Roles whose role.enable is false are dropped, so they are neither assigned nor used
            // to find assignments to cancel.
            for (DynamicObject roleDyn : roleColl) {
                boolean roleEnable = roleDyn.getBoolean("role.enable");
                if (!roleEnable) {
                    continue;
                }
                String roleNum = roleDyn.getString("role.number");
                String roleId = roleDyn.getString("role.id");
                String customEnable = roleDyn.getString("customenable");
                // The role entry id is kept on the SceneRoleInfo beside the role number, custom
                // flag and role id.
                Long roleEntryId = roleDyn.getLong("id");
                SceneRoleInfo sceneRoleInfo = new SceneRoleInfo(roleNum, customEnable, roleId);
                sceneRoleInfo.setRoleEntryId(roleEntryId);
                roleList.add(sceneRoleInfo);
            }
            scheme.setRoleList(roleList);
            schemeList.add(scheme);
        }
        return schemeList;
    }

    /**
     * 计算每一个方案需要取消的角色分配情况
     *
     * @param context 消息上下文信息
     * @param schemeList 方案集合
     * @param dsPersonList 数据源人员集合
     * @param cancelDs 撤销数据源
     */
    public static void calSchemeNeedCancelRelat(DynaPermConsumeContext context, List<DynaScheme> schemeList,
                                                 List<DynaDsPerson> dsPersonList, final DynaDs cancelDs) {
        // 第一步获取所有候选角色包含的存量个体子范围分配记录
        Set<String> needCancelRoleIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> needCancelUserIds = Sets.newHashSetWithExpectedSize(16);
        for (DynaScheme scheme : schemeList) {
            // Only action "2" and "3" schemes contribute roles, because action "1" never cancels;
            // the union across schemes feeds a single query of existing assignments.
            if (HRStringUtils.equals(scheme.getAuthAction(), "2") || HRStringUtils.equals(scheme.getAuthAction(), "3")) {
                Set<String> schemeRoleIds = Sets.newHashSetWithExpectedSize(16);
                for (SceneRoleInfo roleInfo : scheme.getRoleList()) {
                    schemeRoleIds.add(roleInfo.getRoleId());
                }
                needCancelRoleIds.addAll(schemeRoleIds);
            }
        }
        // With no cancel-capable role, no scheme gets cancel results from this call.
        if (CollectionUtils.isEmpty(needCancelRoleIds)) {
            LOGGER.info("DynaPermMsgConsumer calSchemeNeedCancelRelat donot have role.return");
            return;
        }

        // User ids are taken from every person in the batch, whatever their person item; entries
        // without a PersonInfo are skipped.
        for (DynaDsPerson dsPerson : dsPersonList) {
            PersonInfo personInfo = dsPerson.getPersonInfo();
            if (!Objects.isNull(personInfo)) {
                needCancelUserIds.add(personInfo.getUserId());
            }
        }

        // One query returns every user-role row crossing these users and roles; the per-scheme
        // loop below narrows it to users who failed that scheme's rule and to that scheme's roles.
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObjectCollection mayCancelRelats = relatHelper.queryOriginalCollection("id,permfile.id,user.id,role.id,"
                + "customenable,validstart,validend,assigntype,scheme.id", new QFilter[] {
                new QFilter("user.id", QCP.in, needCancelUserIds), new QFilter("role.id", QCP.in, needCancelRoleIds)});
        List<UserRoleRelat> needCheckRelatList = Lists.newArrayListWithExpectedSize(mayCancelRelats.size());
        for (DynamicObject relatDyna : mayCancelRelats) {
            UserRoleRelat relatBean = new UserRoleRelat(relatDyna.getLong("id"), relatDyna.getLong("permfile.id"),
                    relatDyna.getLong("user.id"), relatDyna.getString("role.id"));
            relatBean.setValidStart(relatDyna.getDate("validstart"));
            relatBean.setValidEnd(relatDyna.getDate("validend"));
            relatBean.setAssignType(relatDyna.getString("assigntype"));
            relatBean.setSchemeId(relatDyna.getLong("scheme.id"));
            // 表示是否包含了个体子范围
            relatBean.setCustomRange(relatDyna.getBoolean("customenable"));
            needCheckRelatList.add(relatBean);
        }

        // Shared across schemes: a relation claimed by an earlier scheme is not checked again, so
        // it lands in at most one scheme's cancel set and keeps that scheme's cancel reason;
        // membership relies on UserRoleRelat equality.
        Set<UserRoleRelat> allNeedCancelRelats = Sets.newHashSetWithExpectedSize(16);
        // The cancel data source's API input info is computed once and reused for every scheme.
        Map<Long, DynaApiInfo> cancelApiInfo = DynaSchemeMatchService.getApiInParamInfoByDs(context.getCancelDs());
        // 第二步依据方案比对是否需要
        for (DynaScheme scheme : schemeList) {
            // Each scheme is wrapped separately, so a failure is logged and the next scheme still
            // runs; relations the failing scheme already added to the shared set stay there,
            // although its own cancel set is never stored.
            try {
                // 仅分配的方案，无需做取消
                if (HRStringUtils.equals(scheme.getAuthAction(), "1")) {
                    continue;
                }
                // 获取取消人员集合
                Long cancelPersonItemId = scheme.getCancelPersonItemId();
                // The persons are those whose data-source item equals the scheme's cancel item;
                // the list is stored on the scheme even when empty.
                List<PersonInfo> schemePersonInfos = getSchemePersonInfosByItemId(dsPersonList, cancelPersonItemId);
                scheme.setCancelPersonInfos(schemePersonInfos);
                if (CollectionUtils.isEmpty(schemePersonInfos)) {
                    LOGGER.info("DynaPermMsgConsumer calSchemeNeedCancelRelat Scheme id={},name={},"
                                    + "cancelPersonItemId={} donot have cancel person", scheme.getId(), scheme.getName(),
                            cancelPersonItemId);
                    continue;
                }
                // 按取消场景校验方案规则
                List<PersonInfo> dealedPersonInfos = DynaSchemeMatchService.schemeMatchRule(context, "2", scheme,
                        schemePersonInfos, context.getCancelDyna(), cancelApiInfo);
                // A user counts as matched if any returned entry for them matched, so a user
                // listed twice with one pass and one fail is not cancelled.
                Set<Long> matchedUserIds = dealedPersonInfos.stream().filter(info -> info.getIsMatchRule())
                        .map(PersonInfo::getUserId).collect(Collectors.toSet());
                Set<Long> noMatchedUserIds = Sets.newHashSetWithExpectedSize(16);
                // 存储用户处理完场景和规则后的未匹配项
                Map<Long, String> noMatchedReasonMap = Maps.newHashMapWithExpectedSize(16);
                for (PersonInfo personInfo : dealedPersonInfos) {
                    Long userId = personInfo.getUserId();
                    if (!matchedUserIds.contains(userId)) {
                        noMatchedUserIds.add(userId);
                        // If a user is listed more than once, the reason map keeps the last
                        // failing entry's reason.
                        String noMatchReason = collectNoMatchReason(personInfo);
                        noMatchedReasonMap.put(userId, noMatchReason);
                    }
                }
                scheme.setNoMatchedUserIds(noMatchedUserIds);
                // When every person matched, the empty not-matched set is still stored, and this
                // scheme gets no cancel set from this call.
                if (CollectionUtils.isEmpty(noMatchedUserIds)) {
                    continue;
                }

                // 方案对应的角色集合
                Set<String> schemeRoleIds = scheme.getRoleList().stream().map(SceneRoleInfo::getRoleId)
                        .collect(Collectors.toSet());
                // 匹配失败的人员处理完规则，从集合中拿出失败人员及其对应的角色判断是否需要取消
                Set<UserRoleRelat> needCancelRelats = Sets.newHashSetWithExpectedSize(16);
                for (UserRoleRelat relat : needCheckRelatList) {
                    // 之前已经判为需要取消的userRole无需重复判断
                    if (allNeedCancelRelats.contains(relat)) {
                        continue;
                    }
                    // A relation is a candidate only if its user failed this scheme's rule and its
                    // role belongs to this scheme.
                    boolean isUserRoleOk = noMatchedUserIds.contains(relat.getUserId())
                            && schemeRoleIds.contains(relat.getRoleId());
                    if (!isUserRoleOk) {
                        continue;
                    }
                    // A relation with no scheme id, or scheme id 0, counts as a manual assignment.
                    boolean isManual = Objects.isNull(relat.getSchemeId())
                            || Objects.equals(relat.getSchemeId(), 0L);
                    // Action "2" cancels only manual relations; relations created by any scheme
                    // are left alone.
                    if (HRStringUtils.equals(scheme.getAuthAction(), "2")) {
                        if (isManual) { // 不考虑人员个体规则
                            String cancelReason = String.format(
                                    ResManager.loadKDString("不满足:%1$s动态授权方案，原因:%2$s",
                                            "DynaSchemeService_1",
                                            "hrmp-hrcs-business", new Object[0]),
                                    scheme.getName(),
                                    noMatchedReasonMap.get(relat.getUserId()));
                            relat.setCancelReason(cancelReason);
                            needCancelRelats.add(relat);
                            allNeedCancelRelats.add(relat);
                        }
                    } else if (HRStringUtils.equals(scheme.getAuthAction(), "3")) {
                        // Action "3" cancels relations created by this scheme, plus manual ones
                        // only when containManualAssign is true; for example a manual relation
                        // under a scheme with containManualAssign false is skipped, and relations
                        // from other schemes are always skipped.
                        boolean isSchemeOk = Objects.equals(relat.getSchemeId(), scheme.getId());
                        if (!isSchemeOk && (!scheme.isContainManualAssign() || !isManual)) {
                            continue;
                        }
                        String cancelReason = String.format(
                                ResManager.loadKDString("不满足:%1$s动态授权方案，原因:%2$s",
                                        "DynaSchemeService_1",
                                        "hrmp-hrcs-business", new Object[0]),
                                scheme.getName(), noMatchedReasonMap.get(relat.getUserId()));
                        // Manual relations get a fixed message naming the scheme instead of the
                        // per-user not-matched reason.
                        if (isManual) {
                            cancelReason = String.format(
                                    ResManager.loadKDString("不满足:%s动态授权方案，同步删除手工分配的相关角色",
                                            "DynaSchemeService_0",
                                            "hrmp-hrcs-business", new Object[0]),
                                    scheme.getName());
                        }
                        relat.setCancelReason(cancelReason);
                        needCancelRelats.add(relat);
                        allNeedCancelRelats.add(relat);
                    }
                }
                // Reached only when the scheme did not leave the loop early or throw.
                scheme.setNeedCancelRelats(needCancelRelats);
            } catch (Exception ex) {
                LOGGER.error("DynaPermMsgConsumer calSchemeNeedCancelRelat happen_exception,skip the scheme:"
                        + scheme.toString(), ex);
            }
        }

    }

    private static String collectNoMatchReason(PersonInfo personInfo) {
        // 获取人员对应的未匹配原因
        Set<DepInfo> depSet = personInfo.getDepSet();
        // A person without organization entries reports their own rule message.
        if (CollectionUtils.isEmpty(depSet)) {
            // 没有组织信息时直接返回人员的未匹配原因
            return personInfo.getMatchRuleMsg();
        }
        // 收集未匹配上的组织的原因
        StringBuilder sb = new StringBuilder();
        // Messages of the organizations that failed are joined, each followed by a space; for
        // example A matched, B "x" and C "y" give "x y " in set order, and an all-matched set
        // gives an empty string.
        for (DepInfo depInfo : depSet) {
            if (depInfo.getIsMatchRule()) {
                continue;
            }
            sb.append(depInfo.getMatchRuleMsg()).append(" ");
        }
        return sb.toString();
    }

    /**
     * 执行取消分配角色
     * 
     * @param schemeList 方案集合
     * @param applyRecord 记录
     */
    public static void doCancelRelats(List<DynaScheme> schemeList, ApplyRecord applyRecord) {
        // Relations from all cancelling schemes are gathered so a single revoke call covers them.
        Set<UserRoleRelat> allNeedCancelRelats = Sets.newHashSetWithExpectedSize(16);
        for (DynaScheme scheme : schemeList) {
            // Action "1" schemes are skipped here for the same reason as in the calculation step.
            if (HRStringUtils.equals(scheme.getAuthAction(), "1")) {
                continue;
            }
            // Reads the set stored by calSchemeNeedCancelRelat, which must therefore have run on
            // these schemes first.
            Set<UserRoleRelat> needCancelRelats = scheme.getNeedCancelRelats();
            allNeedCancelRelats.addAll(needCancelRelats);
            for (UserRoleRelat relat : needCancelRelats) {
                // Each revoked relation adds its user to the record and gets a cancel record built
                // with the scheme that claimed it.
                applyRecord.getUserSet().add(relat.getUserId());
                applyRecord.getCancelRdList().add(DynaApplyRecordService.buildCancelRecord(relat, scheme));
            }
        }
        // Relations are reduced to a set of ids so each id reaches cancelUserRole once.
        Set<Long> allNeedCancelRelatIds = allNeedCancelRelats.stream().map(UserRoleRelat::getId)
                .collect(Collectors.toSet());
        DynaRoleAssignService.cancelUserRole(allNeedCancelRelatIds);
    }

    /**
     * 计算需要分配的角色
     *
     * @param context 消息上下文信息
     * @param schemeList 方案集合
     * @param dsPersonList 数据源人员集合
     */
    public static void calSchemeNeedAssignPermFiles(DynaPermConsumeContext context, List<DynaScheme> schemeList,
                                                    List<DynaDsPerson> dsPersonList) {
        // The assign data source's API input info is computed once for all schemes.
        Map<Long, DynaApiInfo> assignApiInfo = DynaSchemeMatchService.getApiInParamInfoByDs(context.getAssignDs());
        for (DynaScheme scheme : schemeList) {
            try {
                // 取消分配方案无需进行分析
                if (HRStringUtils.equals(scheme.getAuthAction(), "2")) {
                    continue;
                }
                // 获取分配人员集合
                Long assignPersonItemId = scheme.getAssignPersonItemId();
                // The persons are those whose data-source item equals the scheme's assign item;
                // the list is stored on the scheme even when empty.
                List<PersonInfo> assignPersonInfos = getSchemePersonInfosByItemId(dsPersonList, assignPersonItemId);
                scheme.setAssignPersonInfos(assignPersonInfos);
                if (CollectionUtils.isEmpty(assignPersonInfos)) {
                    LOGGER.info("DynaPermMsgConsumer calSchemeNeedAssignPermFiles Scheme id={},name={},"
                            + "assignPersonItemId={} donot have assign person", scheme.getId(), scheme.getName(),
                            assignPersonItemId);
                    continue;
                }
                // 校验规则
                List<PersonInfo> dealedPersonInfos = DynaSchemeMatchService.schemeMatchRule(context, "1", scheme,
                        assignPersonInfos, context.getAssignDyna(), assignApiInfo);

                // 规则处理好后，将DepSet重新填充，只保留匹配成功的预选组织
                List<PersonInfo> matchedPersonInfos = Lists.newArrayListWithExpectedSize(16);
                // Only persons who passed are kept; a non-empty depSet is replaced in place by its
                // matched organizations, so the generated permission files cover only those
                // organizations, while persons without organization entries are kept as they are.
                for (PersonInfo personInfo : dealedPersonInfos) {
                    if (!personInfo.getIsMatchRule()) {
                        continue;
                    }
                    Set<DepInfo> depSet = personInfo.getDepSet();
                    if (CollectionUtils.isNotEmpty(depSet)) {
                        // 只拿出包含的组织
                        Set<DepInfo> matchedDepSet = depSet.stream().filter(DepInfo::getIsMatchRule).collect(Collectors
                                .toSet());
                        personInfo.setDepSet(matchedDepSet);
                    }
                    matchedPersonInfos.add(personInfo);
                }
                // 累计此方案匹配后的人员集合
                scheme.setMatchedAssignPersonInfos(matchedPersonInfos);

                // With no matched person, this call sets no permission files on the scheme.
                if (CollectionUtils.isEmpty(matchedPersonInfos)) {
                    continue;
                }
                // 计算当前方案内需要分配的角色列表
                Set<PermFile> permFiles = DynaPermFileService.geneUserPermFile(matchedPersonInfos);
                scheme.setNeedAssignPermFiles(Lists.newArrayList(permFiles));
            } catch (Exception ex) {
                LOGGER.error("DynaPermMsgConsumer calSchemeNeedAssignPermFiles happen_exception,skip the scheme:"
                        + scheme.toString(), ex);
            }
        }
    }

    // 获取指定人员项对应的人员集合
    private static List<PersonInfo> getSchemePersonInfosByItemId(List<DynaDsPerson> dsPersonList,
                                                                 Long personItemId) {
        // A non-null list is returned; an empty or null batch yields an empty list.
        List<PersonInfo> personInfos = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dsPersonList)) {
            return personInfos;
        }
        for (DynaDsPerson dynaDsPerson : dsPersonList) {
            // Objects.equals lets a null item id match persons whose item id is also null.
            if (Objects.equals(dynaDsPerson.getPersonItemId(), personItemId)) {
                personInfos.add(dynaDsPerson.getPersonInfo());
            }
        }
        return personInfos;
    }

    /**
     * Collects the user ids of the persons under the given item into a set, collapsing repeats.
     */
    private static Set<Long> getSchemeUserIdsByItemId(List<DynaDsPerson> dsPersonList, Long personItemId) {
        List<PersonInfo> personInfos = getSchemePersonInfosByItemId(dsPersonList, personItemId);
        Set<Long> schemeUserIds = Sets.newHashSetWithExpectedSize(16);
        for (PersonInfo personInfo : personInfos) {
            schemeUserIds.add(personInfo.getUserId());
        }
        return schemeUserIds;
    }
}
