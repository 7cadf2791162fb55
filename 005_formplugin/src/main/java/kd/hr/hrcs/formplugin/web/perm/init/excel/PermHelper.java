/*
 * Builds permission sheet rows that pair each member with a role, then expands every row into the
 * role's business functions, each with dimension groups, dimension values or structure projects,
 * and business-unit orgs. The entry points load user–role relations, either by a filter or by
 * permission file, and attach each relation's data rules, base-data rules and field permissions.
 * They then hand the rows to getRole, which fills the functions in place on those same row
 * objects. Progress goes to the caller's consumer as fixed milestones at 5, 20, 30 and 40, then a
 * 40–90 range spread across rows. Structure-project config for org dimensions is fetched from a
 * remote service at most once per getRole call and kept in a local map.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Stateless helper whose members are all static; the only field is the logger.
 */
public class PermHelper {

    private final static Log LOGGER = LogFactory.getLog(PermHelper.class);

    /**
     * @param feedbackProgress   进度反馈函数 (text, width, percent)
     * @param memberRoleSheetList 人员 - 角色关系表
     * @return 角色维度信息
     */
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress, List<MemberRoleSheet> memberRoleSheetList, boolean queryDimValue) {
        // Passes generateForEmptyDimGroup = true. A row read at role level whose dimension has no
        // stored group still gets one blank Dim, and business units come per relation when
        // queryDimValue is true.
        return getRole(feedbackProgress, memberRoleSheetList, queryDimValue, true);
    }

    /**
     * @param feedbackProgress         进度反馈函数 (text, width, percent)
     * @param memberRoleSheetList      人员 - 角色关系表
     * @param queryDimValue            是否查询维度值
     * @param generateForEmptyDimGroup 如果关联的维度组为空是否生成一行记录
     * @return 角色维度信息
     */
    @SuppressWarnings("all")
    public static List<MemberRoleSheet> getRole(Consumer<Triple<String, Long, Long>> feedbackProgress, List<MemberRoleSheet> memberRoleSheetList, boolean queryDimValue, boolean generateForEmptyDimGroup) {
        // 角色清单
        Set<String> roleIds = memberRoleSheetList.stream()
                .map(MemberRoleSheet::getRoleId)
                .collect(Collectors.toSet());

        // 角色对应的功能清单
        HRBaseServiceHelper roleFunHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        // Start of the full getRole: it mutates the given rows in place (functions, dims, BU orgs)
        // and returns those same objects. This query maps each role id to its function ids; a role
        // with no function rows is absent from the map and its rows get an empty function set
        // below.
        Map<String, Set<Long>> hrFunMap = Arrays.stream(roleFunHelper.query("role,hrbucafunc",
                        new QFilter[]{
                                new QFilter("role", QCP.in, roleIds)
                        }))
                .map(it -> Pair.of(it.getString("role"), it.getLong("hrbucafunc")))
                .collect(Collectors.groupingBy(Pair::getKey, Collectors.mapping(Pair::getValue, Collectors.toSet())));

        // 角色功能清单
        Set<Long> allFunIds = hrFunMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // Function names in one query; an id with no row here gives its FunctionType a null name.
        HRBaseServiceHelper hrFunHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        Map<Long, String> allFunMap = Arrays.stream(hrFunHelper.query("id,name",
                        new QFilter[]{
                                new QFilter("id", QCP.in, allFunIds)
                        }))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("name")));
        LOGGER.info("Got role data with hrFunMap: {}, allFunMap: {}.", hrFunMap, allFunMap);
        // Progress milestone 30 of width 100, after the role/function lookups.
        feedbackProgress.accept(Triple.of(
                ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 30L));

        // 获取角色所关联的功能项
        Map<String, Set<MemberRoleSheet.FunctionType>> roleFunMap = hrFunMap.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                it -> it.getValue().stream()
                        .map(funId -> new MemberRoleSheet.FunctionType(funId, allFunMap.get(funId), new HashSet<>(), new ArrayList<>()))
                        .collect(Collectors.toSet()), (oldValue, newValue) -> oldValue));

        // 角色维度信息
        HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // hrcs_userrole is queried per function only when both queryDimValue and
        // generateForEmptyDimGroup are true; otherwise BU orgs come from roleBuMap.
        HRBaseServiceHelper userRoleBuHelper = new HRBaseServiceHelper("hrcs_userrole");

        // 角色 - 功能 - 维度
        List<Pair<String, Long>> roleDimensionFilterList = memberRoleSheetList.stream()
                .flatMap(role -> {
                    // 多  - 多
                    Set<MemberRoleSheet.FunctionType> roleFunSet = roleFunMap.getOrDefault(role.getRoleId(), new HashSet<>());
                    // Each row gets clones instead of the FunctionType objects held in roleFunMap,
                    // because setDims and setBuOrgs are later called per row. Sharing one instance
                    // among rows with the same role would let one member's groups overwrite
                    // another's.
                    role.setFuns(roleFunSet.stream().map(MemberRoleSheet.FunctionType::clone).collect(Collectors.toSet()));
                    // One (roleId, functionId) pair per row and function; a role held by several
                    // members repeats its pairs, which only re-fetches identical rows.
                    return roleFunSet.stream()
                            .map(fun -> Pair.of(role.getRoleId(), fun.getId()));
                }).collect(Collectors.toList());
        LOGGER.info("Got role dimension filter str size: {}.", roleDimensionFilterList.size());
        // Key "roleId#functionId" → role dimension rows; the same key is rebuilt per function when
        // expanding dims.
        Map<String, List<DynamicObject>> roleDimensionMap = new HashMap<>();
        // Same key → role business-unit rows; filled only in the flag cases that read it later.
        Map<String, List<DynamicObject>> roleBuMap = new HashMap<>();

        // Pairs go 100 at a time so each OR'ed filter string stays bounded: 250 pairs give three
        // queries of 100, 100 and 50 terms. The "1!=1" fallback only matters for an empty chunk,
        // which partition does not produce.
        Lists.partition(roleDimensionFilterList, 100)
                .forEach(roleDimensionFilterItem -> {
                    // The filter is built as text: role id quoted, function id inlined as a
                    // number, terms joined with " or ".
                    String roleDimensionFilterStr = roleDimensionFilterItem.stream()
                            .map(fl -> "(role.id = '" + fl.getKey() + "' and bucafunc.id = " + fl.getValue() + ")")
                            .reduce((acc, item) -> acc + " or " + item).orElse("1!=1");
                    QFilter roleDimensionFilter = QFilter.of(roleDimensionFilterStr);
                    // putAll overwrites a key seen in an earlier chunk, but a repeated pair
                    // queries the same rows, so the value is equal.
                    roleDimensionMap
                            .putAll(Arrays.stream(roleDimensionHelper.query("role.id,bucafunc.id,dimension.id,dimension.name,dimension.number,dimension.enable,dimension.datasource,entry.entitytype",
                                            new QFilter[]{
                                                    roleDimensionFilter
                                            })).collect(Collectors.groupingBy(it -> it.getString("role.id") + "#" + it.getString("bucafunc.id"))));
                    // roleBuMap is loaded in exactly the cases that read it below: every case
                    // except queryDimValue and generateForEmptyDimGroup both true, where BU orgs
                    // come per relation instead.
                    if (!queryDimValue || !generateForEmptyDimGroup) {
                        String roleBuFilterStr = roleDimensionFilterItem.stream()
                                .map(fl -> "(role = '" + fl.getKey() + "' and hrbucafunc = " + fl.getValue() + ")")
                                .reduce((acc, item) -> acc + " or " + item).orElse("1!=1");
                        QFilter roleBuFilter = QFilter.of(roleBuFilterStr);
                        roleBuMap.putAll(Arrays.stream(roleBuHelper.query("org.id,org.name,org.number,role,hrbucafunc",
                                        new QFilter[]{
                                                roleBuFilter
                                        })).collect(Collectors.groupingBy(it -> it.getString("role") + "#" + it.getString("hrbucafunc"))));
                    }
                });
        // Progress milestone 40; the per-row loop below moves from 40 toward 90.
        feedbackProgress.accept(Triple.of(
                ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 40L));
        LOGGER.info("Got role data with roleDimensionMap: {}, roleBuMap: {}.", roleDimensionMap, roleBuMap);

        // 维度组
        HRBaseServiceHelper roleDimGroupHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        // Member-level groups, read instead of role-level groups when a row carries a relation id.
        HRBaseServiceHelper userRoleDimGroupHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");

        // 进度相关
        long memberCount = memberRoleSheetList.stream().filter(role -> Objects.nonNull(role.getFuns()))
                .count();
        // 40% - 90%  调用逻辑 memberCount times
        BigDecimal perItemCount = memberCount > 0 ? (new BigDecimal(50)).divide(new BigDecimal(memberCount), 5, RoundingMode.HALF_DOWN) : new BigDecimal(0);
        // Step counter starts at 1, so the first row already reports one share past 40.
        // perItemCount is 50 divided by the row count at 5 decimals; with 3 rows it is 16.66667,
        // and rows report 40+16=56, 40+33=73 and 40+50=90 (50.00001 truncated by intValue).
        AtomicInteger index = new AtomicInteger(1);

        // 构成 人员 - 角色 - 功能 - 维度
        LOGGER.info("start.");
        // Config keyed "entitytype#propkey", filled at most once per call by the first org
        // dimension group without structure-project entries, then reused by later rows.
        HashMap<String, Map<String, Object>> structProConfigMap = new HashMap<>();
        // Atomic holder because lambdas need an effectively final variable; it records that the
        // config map was loaded.
        AtomicBoolean initEmptyStructConfig = new AtomicBoolean(false);
        LOGGER.info("end.");
        // peek runs for each row because collect drains the stream. Rows whose funs are null are
        // dropped from the result; the rest are returned filled.
        return memberRoleSheetList.stream()
                .filter(role -> Objects.nonNull(role.getFuns()))
                .peek(role -> {
                    // Reports 40 plus the share of rows done so far, truncated to a whole percent.
                    feedbackProgress.accept(Triple.of(
                            ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 40L + perItemCount.multiply(new BigDecimal(index.getAndIncrement())).intValue()));
                    role.getFuns().forEach(fun -> {

                        // 角色功能维度表展开
                        String key = role.getRoleId() + "#" + fun.getId();
                        // Holds the id of a stored member-level group found for any dimension of
                        // this function; if several are found the last one wins. Dims built
                        // without a group id take it below.
                        AtomicLong DefaultGroupId = new AtomicLong(0);
                        // Each role dimension row of this function is expanded into one Dim per
                        // selected group, so a dimension can give several Dims, one, or none.
                        List<MemberRoleSheet.Dim> dims = roleDimensionMap.getOrDefault(key, new ArrayList<>())
                                .stream()
                                .map(dimension -> {
                                    DynamicObject[] roleDimensions;

                                    // A relation id that is null or 0 (rows synthesized for roles
                                    // without members) reads role-level groups. Any other id reads
                                    // the member's own groups for this function and dimension.
                                    if (null != role.getMemberRoleRelateId() && 0L != role.getMemberRoleRelateId()) {
                                        roleDimensions = userRoleDimGroupHelper.query("id,entry.dimension,entry.otclassify,entry.structproject,entry.isall,entry.dimval", new QFilter[]{
                                                new QFilter("userrolerelat.id", QCP.equals, role.getMemberRoleRelateId()),
                                                new QFilter("bucafunc.id", QCP.equals, fun.getId()),
                                                new QFilter("entry.dimension.id", QCP.equals, dimension.getLong("dimension.id"))
                                        });
                                        // At member level a dimension always keeps at least one
                                        // group: an empty one when nothing is stored, whatever
                                        // generateForEmptyDimGroup says.
                                        if (roleDimensions.length <= 0) {
                                            roleDimensions = new DynamicObject[]{userRoleDimGroupHelper.generateEmptyDynamicObject()};
                                        } else {
                                            // Only the first stored group's id is recorded for
                                            // reuse by groupless dims.
                                            DefaultGroupId.set(roleDimensions[0].getLong("id"));
                                        }
                                    } else {
                                        // When no role-level group is stored and empty groups
                                        // should be generated, one blank group is used. It has no
                                        // entries, so no dim values are filled.
                                        roleDimensions = roleDimGroupHelper.query("id,entry.dimension,entry.otclassify,entry.structproject,entry.isall,entry.dimval", new QFilter[]{
                                                new QFilter("role.id", QCP.equals, role.getRoleId()),
                                                new QFilter("bucafunc.id", QCP.equals, fun.getId()),
                                                new QFilter("entry.dimension.id", QCP.equals, dimension.getLong("dimension.id"))
                                        });
                                        // When generateForEmptyDimGroup is false, an unmatched
                                        // role-level dimension keeps zero groups and contributes
                                        // no Dim.
                                        if (generateForEmptyDimGroup && roleDimensions.length <= 0) {
                                            roleDimensions = new DynamicObject[]{roleDimGroupHelper.generateEmptyDynamicObject()};
                                        }
                                    }
                                    // One Dim per selected group, built from the dimension row's
                                    // metadata plus values read from the group.
                                    return Arrays.stream(roleDimensions).map(roleDimension -> {
                                        // Structure projects as (number, name, value pairs); only
                                        // filled for the "orgteam" data source.
                                        Set<Triple<String, String, Set<Pair<String, String>>>> structProject =
                                                new HashSet<>();
                                        String dataSource = dimension.getString("dimension.datasource");
                                        // Stays false when queryDimValue is false or no entry of
                                        // the group matches this dimension.
                                        boolean isAll = false;
                                        Set<Pair<String, String>> dimValues = new HashSet<>();
                                        LOGGER.info("Got role dim data with role-id: {}, func-id: {}, dimension-id: {}, role-dimension: {}.",
                                                role.getRoleId(), fun.getId(), dimension.getLong("dimension.id"), roleDimension);
                                        // With queryDimValue false the Dim carries dimension
                                        // metadata only, with empty values and projects.
                                        if (queryDimValue) {
                                            Map<Long, List<String>> dimValueList = new HashMap<>(16);
                                            // The group's entry collection can hold entries of
                                            // other dimensions, so only entries whose dimension id
                                            // equals this row's count.
                                            for (DynamicObject roleDimGroupEntry : roleDimension.getDynamicObjectCollection("entry")) {
                                                if (dimension.getLong("dimension.id") != (roleDimGroupEntry.getLong("dimension.id"))) {
                                                    continue;
                                                }
                                                // 合并全部维度值
                                                isAll = roleDimGroupEntry.getBoolean("isall");
                                                // isAll is overwritten on every matching entry, so
                                                // the last matching entry decides. Values of an
                                                // entry marked "all" are not collected.
                                                String dimVal = roleDimGroupEntry.getString("dimval");
                                                if (!isAll && HRStringUtils.isNotEmpty(dimVal)) {
                                                    dimValueList.computeIfAbsent(roleDimGroupEntry.getLong("dimension.id"), k -> new ArrayList<>(10)).add(roleDimGroupEntry.getString("dimval"));
                                                }
                                            }
                                            // structDimInfo turns the raw dimval strings per
                                            // dimension id into a map from raw value to a pair.
                                            // Those pairs become dimValues or structure-project
                                            // members below.
                                            Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);

                                            // 过滤获取组织所需数据（仅组织才有）
                                            if (HRStringUtils.equals("orgteam", dataSource)) {
                                                // Resolved values of this dimension only, looked up
                                                // by raw dimval when grouping by project.
                                                Map<String, Pair<String, String>> currentDimValueMap = dimValueMap.getOrDefault(dimension.getLong("dimension.id"), new HashMap(16));
                                                // Entries of this dimension that name a structure
                                                // project, grouped by "number#name"; entries without
                                                // a project number are left out.
                                                Map<String, List<DynamicObject>> listMap = roleDimension.getDynamicObjectCollection("entry")
                                                        .stream()
                                                        .filter(roleDimGroupEntry -> roleDimGroupEntry.getLong("dimension.id") == dimension.getLong("dimension.id") &&
                                                                HRStringUtils.isNotEmpty(roleDimGroupEntry.getString("structproject.number")))
                                                        .collect(Collectors.groupingBy(roleDimGroupEntry -> roleDimGroupEntry.getString("structproject.number") + "#" + roleDimGroupEntry.getString("structproject.name")));
                                                // No project-bound entries: projects come from the
                                                // configured dimension properties instead, each with
                                                // an empty value set.
                                                if(listMap.isEmpty()){
                                                    // First such case in this call loads the whole
                                                    // config once; later cases reuse structProConfigMap.
                                                    if(!initEmptyStructConfig.get()){
                                                        LOGGER.info("Start init empyt struct config.");
                                                        structProConfigMap.putAll(queryStructProConfig());
                                                        initEmptyStructConfig.set(true);
                                                    }
                                                    // Looks up the projects configured for this role,
                                                    // dimension and function.
                                                    structProject = getEmptyStructProject(role.getRoleId(), dimension.getLong("dimension.id"), fun.getId(), structProConfigMap);
                                                }else {
                                                    LOGGER.info("currentDimValueMap: {}, listMap: {}", currentDimValueMap, listMap);
                                                    // Each group key is split back into project number
                                                    // and name. Its values are the resolved pairs of its
                                                    // entries, with dimvals that structDimInfo could not
                                                    // resolve dropped.
                                                    structProject =
                                                            listMap.entrySet().stream()
                                                                    .map(entry -> {
                                                                        // 结构项编码
                                                                        String structProjectNumber = entry.getKey().split("#")[0];
                                                                        // 结构项名称
                                                                        String structProjectName = entry.getKey().split("#")[1];
                                                                        // 结构项值  code+value
                                                                        Set<Pair<String, String>> structProjectPair = entry.getValue()
                                                                                .stream()
                                                                                .map(it -> currentDimValueMap.get(it.getString("dimval")))
                                                                                .filter(Objects::nonNull)
                                                                                .collect(Collectors.toSet());
                                                                        return Triple.of(structProjectNumber, structProjectName, structProjectPair);
                                                                    })
                                                                    .collect(Collectors.toSet());
                                                }

                                            } else {
                                                // Non-org dimensions flatten every resolved pair
                                                // into dimValues; dimValueList only held this
                                                // dimension, so these are this dimension's values.
                                                dimValues.addAll(dimValueMap.values().stream().flatMap(v -> v.values().stream()).map(it -> Pair.of(it.getKey(), it.getValue()))
                                                        .collect(Collectors.toSet()));
                                            }
                                        }
                                        // Group id comes from the group object; for a generated
                                        // empty group it is whatever id the empty object reports.
                                        return new MemberRoleSheet.Dim(roleDimension.getLong("id"), dimension.getLong("dimension.id"), dimension.getString("dimension.name"),
                                                dimension.getString("dimension.number"), dimension.getInt("dimension.enable"),
                                                dimension.getString("dimension.datasource"),
                                                structProject, isAll, dimValues);
                                    }).collect(Collectors.toList());
                                })
                                .flatMap(Collection::stream)
                                .collect(Collectors.toList());
                        // Dims whose group id is 0 take the stored member group found for this
                        // function, so a function's dims point to that group when one exists.
                        fun.setDims(dims.stream().peek(dim -> {
                            if (dim.getGroupId() == 0 && DefaultGroupId.get() != 0) {
                                dim.setGroupId(DefaultGroupId.get());
                            }
                        }).collect(Collectors.toList()));

                        // 业务单元
                        if (generateForEmptyDimGroup) {
                            // Per-relation business units from hrcs_userrole, filtered by the
                            // row's relation id and this function, as (number, name) pairs.
                            if (queryDimValue) {
                                fun.setBuOrgs(Arrays.stream(userRoleBuHelper.query("org.number,org.name",
                                                new QFilter[]{
                                                        new QFilter("userrolerealt.id", QCP.equals, role.getMemberRoleRelateId()),
                                                        new QFilter("bucafunc", QCP.equals, fun.getId())
                                                })).map(bu -> Pair.of(bu.getString("org.number"), bu.getString("org.name")))
                                        .collect(Collectors.toSet()));
                            } else {
                                // Role-level business units for this role and function; a missing
                                // key gives an empty set.
                                fun.setBuOrgs(roleBuMap.getOrDefault(key, new ArrayList<>())
                                        .stream()
                                        .map(bu -> Pair.of(bu.getString("org.number"), bu.getString("org.name")))
                                        .collect(Collectors.toSet()));
                            }
                        } else {
                            // Same role-level lookup, used whenever empty groups are not
                            // generated.
                            fun.setBuOrgs(roleBuMap.getOrDefault(key, new ArrayList<>())
                                    .stream()
                                    .map(bu -> Pair.of(bu.getString("org.number"), bu.getString("org.name")))
                                    .collect(Collectors.toSet()));
                        }
                    });
                })
                .collect(Collectors.toList());
    }

    /**
     * 根据过滤条件获取角色人员清单. 会去获取所有的人员角色关系
     *
     * @param feedbackProgress 进度反馈函数 (text, width, percent)
     * @param roleIds          角色ID清单
     * @param filterArr        过滤条件
     * @return 角色人员清单
     */
    public static List<MemberRoleSheet> getRoleMemberByRoleIds(Consumer<Triple<String, Long, Long>> feedbackProgress, Object[] roleIds, QFilter[] filterArr) {
        // Progress milestone 5 before loading relations.
        feedbackProgress.accept(Triple.of(
                ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 5L));
        // Only filterArr selects the relations. roleIds is consulted only when the filter matches
        // none, to emit one row per role with no member.
        DynamicObject[] userRoleRelates = getUserRelatesByRoleIds(filterArr);
        LOGGER.info("Got user role relation ids: {}.", Arrays.stream(userRoleRelates).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
        return doGetRoleMember(feedbackProgress, userRoleRelates, roleIds);
    }

    /**
     * 根据权限档案获取角色人员清单
     *
     * @param feedbackProgress 进度反馈函数 (text, width, percent)
     * @param permFileIds      权限档案ID清单
     * @return 角色人员清单
     */
    public static List<MemberRoleSheet> getRoleMemberByPermFileIds(Consumer<Triple<String, Long, Long>> feedbackProgress, Object[] permFileIds) {
        feedbackProgress.accept(Triple.of(
                ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 5L));
        DynamicObject[] userRoleRelates = getUserRelatesByPermFields(permFileIds);
        // Role ids are derived from the found relations, so when there are none the fallback gets
        // an empty id list.
        String[] roleIds = Arrays.stream(userRoleRelates).map(it -> it.getString("role.id"))
                .collect(Collectors.toSet()).toArray(new String[0]);
        return doGetRoleMember(feedbackProgress, userRoleRelates, roleIds);
    }

    /**
     * 根据角色ID获取用户角色关系对象清单
     *
     * @param roleIds 角色ID列表
     * @return 用户角色关系对象清单
     */
    public static DynamicObject[] getUserRelatesByRoleIds(Object[] roleIds) {
        // Wraps the ids in a single role-id "in" filter.
        return getUserRelatesByRoleIds(new QFilter[]{new QFilter("role.id", QCP.in, roleIds)});
    }

    /**
     * 根据过滤条件获取用户角色关系对象清单
     *
     * @param filterArr 过滤条件
     * @return 用户角色关系对象清单
     */
    public static DynamicObject[] getUserRelatesByRoleIds(QFilter[] filterArr) {
        // Same fields as the permission-file variant, sorted by role number then user name; row
        // order follows this sort.
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return permFileHelper.query("user.id,user.name,user.number,permfile.org.id,permfile.org.name,permfile.org.number," +
                        "role.id,role.number,role.name,customenable,validstart,validend",
                filterArr, "role.number,user.name");
    }

    /**
     * 根据权限档案获取用户角色关系对象清单
     *
     * @param permFileIds 权限档案ID清单
     * @return 用户角色关系对象清单
     */
    public static DynamicObject[] getUserRelatesByPermFields(Object[] permFileIds) {
        // Relations of the given permission files, with the same fields and sort order as the
        // filter variant.
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return permFileHelper.query("user.id,user.name,user.number,permfile.org.id,permfile.org.name,permfile.org.number," +
                        "role.id,role.number,role.name,customenable,validstart,validend",
                new QFilter[]{
                        new QFilter("permfile.id", QCP.in, permFileIds)
                }, "role.number,user.name");
    }

    /**
     * Turns relations into rows: it loads data rules and field permissions per relation, resolves
     * entity names, and builds one sheet per relation (or per role when there are none). It then
     * calls getRole with queryDimValue true, so dims carry values and BU orgs come per relation.
     */
    private static List<MemberRoleSheet> doGetRoleMember(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                         DynamicObject[] userRoleRelates, Object[] roleIds) {
        HRBaseServiceHelper userRoleDataRuleServiceHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper userRoleFieldServiceHelper = new HRBaseServiceHelper("hrcs_userfield");

        // 获取用数据权限和字段权限
        Set<Object> userRoleRelateIds = Arrays.stream(userRoleRelates).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // Data-rule records of all relations at once, each with its permission-item and base-data
        // rule entries.
        DynamicObject[] userRoleDataRules = userRoleDataRuleServiceHelper.query(
                "userrolerelate.id,userrolerelate.role.id,app,entitytype,dataruleentry.permitem,dataruleentry.datarule,bddataruleentry.propkey,bddataruleentry.propentnum,bddataruleentry.bddatarule",
                new QFilter[]{
                        new QFilter("userrolerelate", QCP.in, userRoleRelateIds)
                });
        // Key "roleId#relationId", the same form built from each row's role id and relation id
        // when the rules are attached.
        Map<String, List<DynamicObject>> roleDataRuleMap =
                Arrays.stream(userRoleDataRules)
                        .collect(Collectors.groupingBy(it -> it.getString("userrolerelate.role.id") + "#" + it.getString("userrolerelate.id")));
        // Entity numbers named by base-data rule entries; they are added to the metadata lookup so
        // their names resolve.
        Set<String> roleBaseDataRulePropEntityNumber = Arrays.stream(userRoleDataRules).flatMap(it -> it.getDynamicObjectCollection("bddataruleentry").stream()
                        .map(roleBaseDataRuleEntry -> roleBaseDataRuleEntry.getString("propentnum")))
                .collect(Collectors.toSet());
        // Field-permission records of all relations; the relation path is spelled "userrolerealt"
        // in this entity.
        DynamicObject[] userRoleFields = userRoleFieldServiceHelper.query(
                "userrolerealt.id,userrolerealt.role.id,userrolerealt.user.id,app,entitytype.id,entitytype.number,entitytype.name,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite",
                new QFilter[]{
                        new QFilter("userrolerealt", QCP.in, userRoleRelateIds)
                });
        // Same "roleId#relationId" key form as the data-rule map.
        Map<String, List<DynamicObject>> roleFieldMap =
                Arrays.stream(userRoleFields)
                        .collect(Collectors.groupingBy(it -> it.getString("userrolerealt.role.id") + "#" + it.getString("userrolerealt.id")));
        LOGGER.info("Got role data with roleDataRuleMap: {}, roleBaseDataRulePropEntityNumber: {}, roleFieldMap: {}.",
                roleDataRuleMap, roleBaseDataRulePropEntityNumber, roleFieldMap);

        // 获取应用与实体元素信息
        Set<String> roleDataRuleAppIds = new HashSet<>(16);
        Set<String> roleDataRuleEntityNumbers = new HashSet<>(16);

        // Entity numbers of data rules and of field permissions are merged into one set for a
        // single name lookup.
        Arrays.stream(userRoleDataRules).forEach(it -> {
            roleDataRuleAppIds.add(it.getString("app.id"));
            roleDataRuleEntityNumbers.add(it.getString("entitytype.id"));
        });
        Arrays.stream(userRoleFields).forEach(it -> {
            roleDataRuleAppIds.add(it.getString("app.id"));
            roleDataRuleEntityNumbers.add(it.getString("entitytype.id"));
        });
        roleDataRuleEntityNumbers.addAll(roleBaseDataRulePropEntityNumber);
        HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper("bos_entitymeta");
        // Entity display names by number; a duplicate number keeps the first row.
        Map<String, DynamicObject> roleDataRuleEntityMap = Arrays.stream(entityServiceHelper.query("number,name",
                new QFilter[]{
                        new QFilter("number", QCP.in, roleDataRuleEntityNumbers)
                }))
                .collect(Collectors.toMap(it -> it.getString("number"), it -> it, (oldValue, newValue) -> oldValue));
        LOGGER.info("Got role data with roleDataRuleEntityNumbers: {}, roleDataRuleEntityMap: {}, roleDataRuleAppIds: {}.",
                roleDataRuleEntityNumbers, roleDataRuleEntityMap, roleDataRuleAppIds);

        // 角色未分配人员的情况
        if (userRoleRelates.length == 0) {
            // With no relations, one empty relation carrying only the role is built per role found
            // in roleIds. Each role still yields a row without member; rule and field maps are
            // empty because they were queried with no relation ids.
            HRBaseServiceHelper userRoleRelateServiceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("perm_role");
            DynamicObject[] roles = roleServiceHelper.query("id,number,name", new QFilter[]{
                    new QFilter("id", QCP.in, roleIds)
            });
            // Array is resized to the number of roles found; ids with no role row are dropped.
            userRoleRelates = new DynamicObject[roles.length];
            for (int roleIndex = 0; roleIndex < roles.length; roleIndex++) {
                userRoleRelates[roleIndex] = userRoleRelateServiceHelper.generateEmptyDynamicObject();
                userRoleRelates[roleIndex].set("role", roles[roleIndex]);
            }
        }
        // Progress milestone 20 before building rows.
        feedbackProgress.accept(Triple.of(
                ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 20L));
        // 转换成MemberRoleSheet
        List<MemberRoleSheet> memberRoleSheetList = Arrays.stream(userRoleRelates).map(userRoleRelate -> {
            MemberRoleSheet memberRoleSheet = new MemberRoleSheet();
            memberRoleSheet.setMemberId(userRoleRelate.getString("user.id"));
            memberRoleSheet.setMemberNumber(userRoleRelate.getString("user.number"));
            memberRoleSheet.setMemberName(userRoleRelate.getString("user.name"));
            memberRoleSheet.setOrgId(userRoleRelate.getString("permfile.org.id"));
            memberRoleSheet.setOrgNumber(userRoleRelate.getString("permfile.org.number"));
            memberRoleSheet.setOrgName(userRoleRelate.getString("permfile.org.name"));
            memberRoleSheet.setRoleId(userRoleRelate.getString("role.id"));
            memberRoleSheet.setRoleNumber(userRoleRelate.getString("role.number"));
            memberRoleSheet.setRoleName(userRoleRelate.getString("role.name"));
            // Relation id joins the row to its rules and fields here and to member-level groups
            // and BU orgs in getRole.
            memberRoleSheet.setMemberRoleRelateId(userRoleRelate.getLong("id"));
            memberRoleSheet.setValidStart(userRoleRelate.getDate("validstart"));
            memberRoleSheet.setValidEnd(userRoleRelate.getDate("validend"));
            memberRoleSheet.setCustomEnable(userRoleRelate.getString("customenable"));

            // 数据权限
            java.util.Optional.ofNullable(roleDataRuleMap.get(memberRoleSheet.getRoleId() + "#" + memberRoleSheet.getMemberRoleRelateId())).ifPresent(roleDataRules -> {
                // Rules are merged from all of this relation's data-rule records into one set
                // each.
                Set<MemberRoleSheet.DataRule> allMemberDataRules = new HashSet<>(16);
                Set<MemberRoleSheet.BaseDataRule> allMemberBaseDataRules = new HashSet<>(16);
                roleDataRules.forEach(roleDataRule -> {
                    String appNumber = roleDataRule.getString("app.number");
                    String appName = roleDataRule.getString("app.name");
                    String entityNumber = roleDataRule.getString("entitytype.id");
                    // A record without entity is skipped entirely, including its base-data
                    // entries.
                    if (HRStringUtils.isEmpty(entityNumber)) {
                        return;
                    }
                    // Entity name from the metadata map loaded above.
                    String entityName = roleDataRuleEntityMap.get(entityNumber).getString("name");
                    Set<MemberRoleSheet.DataRule> memberDataRules = roleDataRule.getDynamicObjectCollection("dataruleentry")
                            .stream().map(roleDataRuleEntry -> {
                                // A missing data rule yields empty number and name strings; the
                                // permission item is read directly.
                                DynamicObject permItem = roleDataRuleEntry.getDynamicObject("permitem");
                                DynamicObject dataRule = roleDataRuleEntry.getDynamicObject("datarule");
                                return new MemberRoleSheet.DataRule(appNumber, appName, entityNumber, entityName,
                                        permItem.getString("id"), permItem.getString("number"), permItem.getString("name"),
                                        java.util.Optional.ofNullable(dataRule).map(dr -> dr.getString("number")).orElse(""),
                                        java.util.Optional.ofNullable(dataRule).map(dr -> dr.getString("name")).orElse(""));
                            }).collect(Collectors.toSet());
                    // Base-data entries without a rule are dropped; the property's entity name is
                    // looked up by its propentnum.
                    Set<MemberRoleSheet.BaseDataRule> memberBaseDataRules = roleDataRule.getDynamicObjectCollection("bddataruleentry")
                            .stream()
                            .filter(roleBaseDataRuleEntry -> null != roleBaseDataRuleEntry.getDynamicObject("bddatarule"))
                            .map(roleBaseDataRuleEntry -> {
                                DynamicObject dataRule = roleBaseDataRuleEntry.getDynamicObject("bddatarule");
                                return new
                                        MemberRoleSheet.BaseDataRule(appNumber, appName, entityNumber, entityName, roleBaseDataRuleEntry.getString("propkey"),
                                        roleDataRuleEntityMap.get(roleBaseDataRuleEntry.getString("propentnum")).getString("name"),
                                        java.util.Optional.ofNullable(dataRule).map(dr -> dr.getString("number")).orElse(""),
                                        java.util.Optional.ofNullable(dataRule).map(dr -> dr.getString("name")).orElse(""));
                            }).collect(Collectors.toSet());
                    allMemberDataRules.addAll(memberDataRules);
                    allMemberBaseDataRules.addAll(memberBaseDataRules);
                });
                // Set only when the relation has rule records; otherwise these setters are not
                // called for the row.
                memberRoleSheet.setDataRules(allMemberDataRules);
                memberRoleSheet.setBaseDataRules(allMemberBaseDataRules);
            });

            // 人员字段权限
            java.util.Optional.ofNullable(roleFieldMap.get(memberRoleSheet.getRoleId() + "#" + memberRoleSheet.getMemberRoleRelateId()))
                    .ifPresent(roleFields -> {
                        // Field permissions merged from all field records of this relation.
                        Set<MemberRoleSheet.FieldPerm> allMemberFieldPerms = new HashSet<>(16);
                        roleFields.forEach(roleField -> {
                            String appNumber = roleField.getString("app.number");
                            String appName = roleField.getString("app.name");
                            String entityNumber = roleField.getString("entitytype.id");
                            // Entity name from the same metadata map as the data rules.
                            String entityName = roleDataRuleEntityMap.get(entityNumber).getString("name");
                            // Field display names come from parsing the entity's metadata into a
                            // field_id → field_name map, built again for each field record.
                            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
                            Map<String, String> fieldNameMap = customQuery.parseProperty(EntityMetadataCache.getDataEntityType(entityNumber))
                                    .stream()
                                    .reduce(new HashMap(), (acc, item) -> {
                                        acc.put(item.get("field_id"), item.get("field_name"));
                                        return acc;
                                    });
                            Set<MemberRoleSheet.FieldPerm> memberFieldPerms = roleField.getDynamicObjectCollection("entryentity")
                                    .stream()
                                    .map(fieldPermEntry -> {
                                        String fieldNumber = fieldPermEntry.getString("fieldname");
                                        // Fields not found in the parsed metadata get an empty
                                        // display name.
                                        String filedName = fieldNameMap.getOrDefault(fieldNumber, "");
                                        boolean noView = fieldPermEntry.getBoolean("isbanread");
                                        boolean noEdit = fieldPermEntry.getBoolean("isbanwrite");
                                        return new MemberRoleSheet.FieldPerm(appNumber, appName, entityNumber, entityName,
                                                fieldNumber, filedName, noView, noEdit);
                                    })
                                    .collect(Collectors.toSet());
                            allMemberFieldPerms.addAll(memberFieldPerms);
                        });
                        // Like the rules, set only when the relation has field records.
                        memberRoleSheet.setFieldPerms(allMemberFieldPerms);
                    });
            return memberRoleSheet;
        }).collect(Collectors.toList());

        // 记录角色功能维度业务单元信息
        return getRole(feedbackProgress, memberRoleSheetList, true);
    }


    /**
     * Loads every configured (entity, property) pair from t_hrcs_dimensionprop and asks the remote
     * structure-project service for their config in chunks. It returns the results keyed
     * "entitytype#propkey"; getEmptyStructProject reads that map.
     */
    private static HashMap<String, Map<String, Object>> queryStructProConfig() {
        Object[] param = new Object[0];
        // Reads all rows; the SetMultimap drops repeated (entity, property) pairs.
        String sql = "select fentitytypeid,fpropkey from t_hrcs_dimensionprop";
        SetMultimap<String,String> structConfigParam = HashMultimap.create();
        DB.query(DBRoute.of("hmp"), sql, param, rs -> {
            // 遍历结果，处理数据
            while (rs.next()) {
                structConfigParam.put(rs.getString("fentitytypeid"), rs.getString("fpropkey"));
            }
            return null;
        });

        HashMap<String, Map<String, Object>> structProConfigMap = new HashMap<>(16);
        // View of entity id → set of its property keys; its size counts entities, not pairs.
        Map<String, Set<String>> allStructConfigParam = Multimaps.asMap(structConfigParam);
        // No configured properties: an empty map is returned without calling the remote service.
        if (ObjectUtils.isEmpty(allStructConfigParam)) {
            return structProConfigMap;
        }

        // Up to 10000 entities go in one chunk. Above that a tenth of the count is used, capped at
        // 10000: 25000 entities give chunks of 2500, and 150000 give chunks of 10000 (15 chunks).
        int chunkSize = allStructConfigParam.size();
        if (chunkSize > 10000) {
            chunkSize = allStructConfigParam.size() / 10;
            chunkSize = chunkSize > 10000 ? 10000 : chunkSize;
        }

        HRBaseServiceHelper dynaFormCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl");
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // keys() repeats an entity once per property; the "in" filter tolerates the repeats.
        List<String> entityIds = new ArrayList<>(structConfigParam.keys());
        // Model type per entity, used to decide whether base-data types are added.
        DynamicObject[] dynamicObjects = entityHelper.queryOriginalArray("id,modeltype", new QFilter[]{
                new QFilter("id", QCP.in, entityIds)
        });
        Map<String, DynamicObject> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            entityTypeMap.put(dynamicObject.getString("id"), dynamicObject);
        }

        List<Map<String, Set<String>>> maps = splitByChunkSize(allStructConfigParam, chunkSize);
        for (Map<String, Set<String>> tempStructConfigMap : maps) {
            Map<String, Map<String, List<String>>> structConfigMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, Set<String>> entry : tempStructConfigMap.entrySet()) {
                // The config map is put into structConfigMap before baseDataType is added; since
                // it is the same instance, the later addition is still sent.
                HashMap<String, List<String>> config = new HashMap<>();
                List<String> properKeys = new ArrayList<>(entry.getValue());
                config.put("propkey", properKeys);
                String entityId = entry.getKey();
                // Only entities whose metadata loads are sent to the service.
                if (isExists(entityId)) {
                    structConfigMap.put(entityId, config);
                }

                DynamicObject entityType = entityTypeMap.get(entityId);
                if (Objects.nonNull(entityType)) {
                    // For dynamic-form entities the distinct base-data type numbers of the listed
                    // properties are added.
                    boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityType);
                    if(isDynamicFormType){
                        // Entries are re-checked against properKeys, because the header query can
                        // return entries of other properties of a matching record.
                        List<String> dataTypes = Arrays.stream(dynaFormCtrl.query("entryentity.propkey,entryentity.bdtype", new QFilter[]{
                                        new QFilter("entitytype.id", QCP.equals, entityId),
                                        new QFilter("entryentity.propkey", QCP.in, properKeys)
                                })).flatMap(dyItems -> dyItems.getDynamicObjectCollection("entryentity").stream())
                                .filter(dyItem -> properKeys.contains(dyItem.getString("propkey")))
                                .map(dyItem -> dyItem.getString("bdtype.number"))
                                .filter(Objects::nonNull)
                                .distinct()
                                .collect(Collectors.toList());
                        config.put("baseDataType", dataTypes);
                    }
                }
            }

            // One remote call per chunk; the response is a list of config maps, each naming its
            // entity type and property.
            List<Map<String, Object>> viewUseConfig = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService", "batchQueryStructProConfig", new Object[]{structConfigMap});
            for (Map<String,Object> entry : viewUseConfig) {
                String entityType = (String) entry.get("entitytype");
                String propKey = (String) entry.get("propkey");
                // Key form matches the lookup in getEmptyStructProject; a repeated key keeps the
                // later entry.
                structProConfigMap.put(entityType + "#" + propKey, entry);
            }
        }
        return structProConfigMap;
    }

        /**
         * Finds the properties configured for one role dimension of a function, matches them to
         * the cached service config, and returns their structure projects with empty value sets.
         * It returns an empty set when nothing matches.
         */
        private static Set<Triple<String, String, Set<Pair<String, String>>>> getEmptyStructProject
            (String roleId, Long dimensionId, Long bucaFuncId, HashMap<String, Map<String, Object>> structProConfigMap) {
        // Parameter order matches the three placeholders: role, dimension, function.
        Object[] param = {roleId, dimensionId, bucaFuncId};
        String sql = "select fentitytypeid,fpropkey from t_hrcs_dimensionprop where fid in (select fid from t_hrcs_roledimension where froleid = ? and fdimensionid = ? and fbucafuncid = ?)";
        List<Map<String, Object>> viewUseConfig = Lists.newArrayListWithCapacity(16);
        DB.query(DBRoute.of("hmp"), sql, param, rs -> {
            // 遍历结果，处理数据
            while (rs.next()) {
                // Properties with no cached config are skipped.
                Map<String, Object> config = structProConfigMap.get(rs.getString("fentitytypeid") + "#" + rs.getString("fpropkey"));
                if (Objects.nonNull(config)) {
                    viewUseConfig.add(config);
                }
            }
            return null;
        });

        if(CollectionUtils.isNotEmpty(viewUseConfig)){
            // One shared empty value set is used for every returned project.
            Set<Pair<String, String>> emptySet = new HashSet<>();
            // Each config's "structproject" list is read; projects with an empty number are
            // skipped, and the set merges identical (number, name) pairs from different
            // properties.
            return viewUseConfig.stream()
                    .flatMap(structConfig -> ((List<Map<String,String>>)structConfig.get("structproject")).stream()
                            .filter(structProject -> ObjectUtils.isNotEmpty(structProject.get("number")))
                            .map(structProject -> Triple.of(structProject.get("number"), structProject.get("name"), emptySet))
                    ).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * Any exception from the metadata lookup is treated as "entity not found".
     */
    private static boolean isExists(String entityName) {
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            return mainType != null;
        } catch (Exception exp) {
            return false;
        }
    }


    /**
     * Splits a map into consecutive sub-maps of at most chunkSize entries, in the map's iteration
     * order. A null or empty map, or a chunkSize below 1, gives an empty list.
     */
    public static <K, V> List<Map<K, V>> splitByChunkSize(Map<K, V> map, int chunkSize) {

        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }

        int mapSize = map.size();
        // Ceiling of size over chunkSize, used only as list capacity: 5 entries with chunkSize 2
        // give 3.
        int groupSize = mapSize / chunkSize + (mapSize % chunkSize == 0 ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);
        // When one chunk holds everything, the list contains the given map itself, not a copy.
        if (chunkSize >= mapSize) {
            list.add(map);
            return list;
        }

        int count = 0;
        Map<K, V> subMap = Maps.newHashMapWithExpectedSize(chunkSize);
        // Fills subMap until it holds chunkSize entries, then starts a new one seeded with the
        // current entry; 5 entries with chunkSize 2 give sizes 2, 2, 1.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (count < chunkSize) {
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            } else {
                list.add(subMap);
                subMap = Maps.newHashMapWithExpectedSize(chunkSize);
                subMap.put(entry.getKey(), entry.getValue());
                count = 1;
            }
        }
        // Adds the last sub-map, which is partly filled unless the size is a multiple of
        // chunkSize.
        list.add(subMap);
        return list;
    }
}
