/*
 * Resolves the dimension values used in permission initialisation and loads lookup maps for roles,
 * users, data rules and business functions, each through one batch query against an HR or platform
 * entity. The two structDimInfo overloads and structDimInfoById map stored value IDs to (name,
 * number) pairs, while structDimInfoByNumber maps entered numbers to IDs. All four branch on a
 * dimension's datasource (basedata, enum, hrbu, orgteam) and pass base-data lookups to
 * queryBDDimValues or queryBDDimValuesByNumber, which write into the caller's result map. For
 * org-team dimensions, the first overload and structDimInfoByNumber leave the returned map
 * untouched and instead append (structure project, team number, team id) triples to a
 * caller-supplied oTDimValueMap, so callers must read both maps. Several lookup maps use composite
 * keys built by joinToKey, and callers must build their keys the same way.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perminit.RoleFuncInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Holds only static methods and the shared logger, so callers use it without creating instances
 * and no state is kept between calls.
 */
public class PermInitServiceHelper {

    private static final Log LOG = LogFactory.getLog(PermInitServiceHelper.class);

    /**
     * Builds composite map keys by joining arguments with underscores. For example, joinToKey(5L,
     * 7L) gives "5_7" and joinToKey() gives "". The first argument is converted with toString(),
     * while later ones go through StringBuilder.append(Object). queryPermFileInfo and
     * queryRoleDimensionInfo build their keys this way, so lookups into their maps must pass the
     * same values in the same order.
     */
    public static String joinToKey(Object... objects) {
        StringBuilder sb = new StringBuilder();
        if (objects.length < 1){
            return sb.toString();
        }
        sb.append(objects[0].toString());
        for (int idx = 1; idx < objects.length; idx++) {
            sb.append("_").append(objects[idx]);
        }
        return sb.toString();
    }

    /**
     * Stamps both the creator and the modifier as the current request user. One Date instance is
     * used for both timestamps, so createtime and modifytime are exactly equal on the object
     * passed in.
     */
    public static void setOperatorAndDate(DynamicObject dyna) {
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        dyna.set("creator", userId);
        dyna.set("createtime", now);
        dyna.set("modifier", userId);
        dyna.set("modifytime", now);
    }

    /**
     * Maps each requested dimension id to its values, as value key to (display, code) pair, and
     * collects org-team structure rows into oTDimValueMap as a side effect. Only dimensions found
     * in hrcs_dimension are handled, and a datasource outside the four handled ones leaves no
     * entry.
     */
    public static Map<Long, Map<String, Pair<String,String>>> structDimInfo(Map<Long, List<String>> allDimValList,
                                                                            Map<String, List<String>> allDimStructProjectMap,
                                                                            Map<Long,List<Triple<Long,String,Long>>> oTDimValueMap) {
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Loads every requested dimension in one query, including the enum entry rows, the
        // business unit, the entity type and the team type that the branches below need.
        DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,teamtype.id,entry.displayvalue,entry.value",
                new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});
        Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
        for (DynamicObject dim : dimArr) {
            Long dimId = dim.getLong("id");
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("basedata", datasource)) {
                // queryBDDimValues writes its own entry into dimInfoMap, so nothing is put here.
                queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
            } else if (HRStringUtils.equals("enum", datasource)) {
                // For enum dimensions, the requested values are matched against the dimension's
                // entry rows. Both halves of the pair hold the display value here, while the other
                // overloads put the raw value second. Two entry rows with the same value would
                // make Collectors.toMap throw IllegalStateException because no merge function is
                // given.
                Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry")
                        .stream().filter(it -> allDimValList.get(dimId).contains(it.getString("value")))
                        .collect(Collectors.toMap(it -> it.getString("value"), it -> Pair.of(it.getString("displayvalue"), it.getString("displayvalue"))));
                dimInfoMap.put(dimId, enumVal);
            } else if (HRStringUtils.equals("hrbu", datasource)) {

                String buId = dim.getString("hrbu.id");
                if (!HRStringUtils.isEmpty(buId)) {
                    HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
                    // Non-numeric strings are dropped before conversion, so only numeric ids reach
                    // the bos_org query. Note that StringUtils.isNumeric also rejects negative
                    // values and an empty string.
                    List<Long> orgIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric)
                            .map(Long::valueOf).collect(Collectors.toList());
                    Map<String, Pair<String, String>> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number",
                                    new QFilter[]{new QFilter("id", "in", orgIds)})
                            .stream().collect(Collectors.toMap(it -> it.getString("id"), it -> Pair.of(it.getString("name"), it.getString("number")), (oldVal, newVal) -> oldVal));
                    dimInfoMap.put(dimId, orgVal);
                }
            }
            else if (HRStringUtils.equals("orgteam", datasource)) {
                // With no structure-project map there is nothing to look up, so this dimension is
                // skipped entirely and adds nothing to either map.
                if(ObjectUtils.isEmpty(allDimStructProjectMap)) {
                    continue;
                }
                List<Long> orgteamIds = Lists.newArrayListWithExpectedSize(16);
                for (Map.Entry<String,List<String>> entry : allDimStructProjectMap.entrySet()) {
                    // Ids are taken from every entry of allDimStructProjectMap, not only the
                    // entries for this dimension. Long.valueOf throws NumberFormatException on a
                    // non-numeric string, and nothing in this method catches it.
                    orgteamIds.addAll(entry.getValue().stream().map(it -> Long.valueOf(it)).collect(Collectors.toList()));
                }
                QFilter filter = new QFilter("orgteam.id", "in", orgteamIds);
                Long teamTypeId = dim.getLong("teamtype.id");
                boolean isCustomProjectStruct = isOrgTeamTypeCustom(teamTypeId);
                // A custom team type reads from the custom structure entity, and any other team
                // type reads from the administrative structure. Only current-version rows are
                // kept.
                String structEntityNumber = isCustomProjectStruct ? "haos_customotstruct" : "haos_adminorgstructure";
                HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper(structEntityNumber);
                DynamicObjectCollection collection = orgTeamHelper.queryOriginalCollection("orgteam.id,orgteam.number,structproject.id",
                        new QFilter[]{filter,new QFilter("iscurrentversion","=","1")});
                for(DynamicObject row:collection){
                    Long structProject = row.getLong("structproject.id");
                    String otNumber = row.getString("orgteam.number");
                    Long otId = row.getLong("orgteam.id");
                    // Triples accumulate under the dimension id in the caller's map. The caller's
                    // existing entries are kept, so calling this twice with the same map appends
                    // duplicate triples.
                    List<Triple<Long, String, Long>> otDimList = oTDimValueMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(16));
                    otDimList.add(Triple.of(structProject,otNumber,otId));
                }

            }
        }
        return dimInfoMap;
    }

    /**
     * Works like the other overload but needs no structure-project input, and it resolves org-team
     * dimensions into the returned map itself. Any exception is logged and the dimensions
     * processed so far are returned, so callers can receive a partial map instead of an error.
     */
    public static Map<Long,Map<String,Pair<String,String>>> structDimInfo(Map<Long,List<String>> allDimValList) {
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,teamtype.id,entry.displayvalue,entry.value",
                new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});
        Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
        try {
            for (DynamicObject dim : dimArr) {
                Long dimId = dim.getLong("id");
                String datasource = dim.getString("datasource");
                if (HRStringUtils.equals("basedata", datasource)) {
                    queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
                }
                else if (HRStringUtils.equals("enum", datasource)) {
                    Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry").stream()
                            .filter(it -> allDimValList.get(dimId).contains(it.getString("value")))
                            .collect(Collectors.toMap(it -> it.getString("value"),
                                    it -> Pair.of(it.getString("displayvalue"), it.getString("value"))));
                    dimInfoMap.put(dimId, enumVal);
                }
                else if (HRStringUtils.equals("hrbu", datasource)) {
                    String buId = dim.getString("hrbu.id");
                    if (!HRStringUtils.isEmpty(buId)) {
                        HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
                        List<Long> orgIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(Long::valueOf)
                                .collect(Collectors.toList());
                        Map<String, Pair<String, String>> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number",
                                        new QFilter[]{new QFilter("id", "in", orgIds)})
                                .stream().collect(Collectors.toMap(it -> it.getString("id"),
                                        it -> Pair.of(it.getString("name"), it.getString("number")),
                                        (oldVal,newVal) -> oldVal));
                        dimInfoMap.put(dimId, orgVal);
                    }
                }
                else if (HRStringUtils.equals("orgteam", datasource)) {
                    // Org-team dimensions without a team type are skipped, so no entry is added
                    // for them.
                    String teamTypeId = dim.getString("teamtype.id");
                    if (!HRStringUtils.isEmpty(teamTypeId)) {
                        HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgteam");
                        Set<Long> orgTeamIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(Long::valueOf)
                                .collect(Collectors.toSet());
                        // The custom structure is filtered by "orgteam.id", and its rows are
                        // then keyed by "orgteam.id".
                        QFilter idFiter = new QFilter("id","in", orgTeamIds);
                        QFilter curFilter = new QFilter("iscurrentversion","=","1");
                        // Administrative team rows are keyed by their own id and limited to the
                        // current version. Duplicates keep the first row.
                        Map<String, Pair<String, String>> orgTeamVal = orgTeamHelper.queryOriginalCollection("id,name,number",
                                        new QFilter[]{idFiter,curFilter}).stream().collect(Collectors.toMap(it -> it.getString("id"),
                                        it -> Pair.of(it.getString("name"), it.getString("number")),
                                        (oldVal,newVal) -> oldVal));
                        HRBaseServiceHelper customOrgTeamHelper = new HRBaseServiceHelper("haos_customotstruct");
                        Map<String, Pair<String, String>> customOrgTeamVal = customOrgTeamHelper.queryOriginalCollection("orgteam.id,orgteam.number,orgteam.name,structproject.id",
                                        new QFilter[]{new QFilter("orgteam.id","in", orgTeamIds),curFilter}).stream().collect(Collectors.toMap(it -> it.getString("orgteam.id"),
                                        it -> Pair.of(it.getString("orgteam.name"), it.getString("orgteam.number")),
                                        (oldVal,newVal) -> oldVal));
                        // putAll lets a custom-structure row replace the administrative row with
                        // the same team id. For example, if id "42" appears in both, the name and
                        // number from haos_customotstruct win.
                        orgTeamVal.putAll(customOrgTeamVal);
                        dimInfoMap.put(dimId,orgTeamVal);
                    }


                }

            }
            return dimInfoMap;
        } catch (Exception e) {
            // Catching Exception covers failures in any branch, including queries and
            // NumberFormatException, and the partially filled map is still returned below.
            LOG.error("kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper#structDimInfo error", e);
            return dimInfoMap;
        }
    }

    /**
     * Reverse lookup from entered numbers to ids, keyed by dimension id as a string. Org-team
     * dimensions may appear under several keys of the form "dimId#suffix", and these resolve into
     * oTDimValueMap rather than the returned map.
     */
    public static Map<String,Map<String,String>> structDimInfoByNumber(Map<String,List<String>> allDimValList,Map<Long,List<Triple<Long,String,Long>>> oTDimValueMap) {
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        Set<String> dimIdStrs = allDimValList.keySet();
        // Keys containing "#" are the org-team sub-keys. They are kept separately so each org-team
        // dimension can gather all of its own sub-keys later.
        Set<String> otDimIdStrs = dimIdStrs.stream().filter(it-> it.contains("#")).collect(Collectors.toSet());
        // Only the part before "#" is the dimension id. For example, "1001#2" and "1001" both
        // query dimension 1001. A prefix that is not a number makes Long.valueOf throw.
        Set<Long> dimIds = dimIdStrs.stream().map(it -> Long.valueOf(it.split("#")[0])).collect(Collectors.toSet());
        DynamicObject[] dimArr = dimHelper.query("id,name,datasource,hrbu.id,entitytype.id,teamtype,entry.displayvalue,entry.value",
                new QFilter[]{new QFilter("id", "in", dimIds)});
        Map<String, Map<String, String>> dimInfoMap = new HashMap<>(16);
        for (DynamicObject dim : dimArr) {
            Long dimId = dim.getLong("id");
            String dimIdStr = String.valueOf(dimId);
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("basedata", datasource)) {
                queryBDDimValuesByNumber(dimId, dim, allDimValList, dimInfoMap);
            } else if (HRStringUtils.equals("enum", datasource)) {
                // Maps each matching enum value to its display value. Lookups use the plain id
                // string, so an enum dimension supplied only under a "#" key finds no list.
                Map<String, String> enumVal = dim.getDynamicObjectCollection("entry")
                        .stream().filter(it -> allDimValList.get(dimIdStr).contains(it.getString("value")))
                        .collect(Collectors.toMap(it -> it.getString("value"), it -> it.getString("displayvalue")));
                dimInfoMap.put(dimIdStr, enumVal);
            } else if (HRStringUtils.equals("hrbu", datasource)) {
                String buId = dim.getString("hrbu.id");
                if (!HRStringUtils.isEmpty(buId)) {
                    HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
                    // Business units are matched by number, and the map goes from number to id.
                    // Duplicate numbers keep the first id.
                    Map<String, String> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number",
                                    new QFilter[]{new QFilter("number", "in", allDimValList.get(dimIdStr))})
                            .stream().collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("id"),(oldVal, newVal) -> oldVal));
                    dimInfoMap.put(dimIdStr, orgVal);
                }
            }
            else if (HRStringUtils.equals("orgteam", datasource)) {
                Long teamTypeId = dim.getLong("teamtype.id");
                boolean isCustomProjectStruct = isOrgTeamTypeCustom(teamTypeId);
                // Picks this dimension's own sub-keys. For dimension 1001, "1001#2" matches but
                // "10011#2" does not, because the whole prefix must equal the id string.
                Set<String> otDims = otDimIdStrs.stream().filter(it -> HRStringUtils.equals(it.split("#")[0], dimIdStr)).collect(Collectors.toSet());
                HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgstructure");
                HRBaseServiceHelper cusOrgTeamHelper = new HRBaseServiceHelper("haos_customotstruct");
                QFilter orgFilter = null;
                // Builds one filter that ORs the number lists of every sub-key. Empty or absent
                // lists are skipped, so if every list is empty, orgFilter stays null and no query
                // runs.
                for (String otDim : otDims) {
                    List<String> numberLists = allDimValList.get(otDim);
                    if (CollectionUtils.isNotEmpty(numberLists)) {
                        QFilter filter = new QFilter("orgteam.number", "in", numberLists);
                        if (null == orgFilter) {
                            orgFilter = filter;
                        } else {
                            orgFilter.or(filter);
                        }
                    }
                }
                if (Objects.nonNull(orgFilter)) {
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    // Only one structure entity is queried, chosen by the team type, whereas
                    // structDimInfoById queries both.
                    if (isCustomProjectStruct) {
                        collection = cusOrgTeamHelper.queryOriginalCollection("orgteam.id,orgteam.number,structproject.id",
                                new QFilter[]{orgFilter, new QFilter("iscurrentversion", "=", "1")});
                    } else {
                        collection = orgTeamHelper.queryOriginalCollection("orgteam.id,orgteam.number,structproject.id",
                                new QFilter[]{orgFilter, new QFilter("iscurrentversion", "=", "1")});
                    }
                    for (DynamicObject row : collection) {
                        Long structProject = row.getLong("structproject.id");
                        String otNumber = row.getString("orgteam.number");
                        Long otId = row.getLong("orgteam.id");
                        // Appends (structure project id, team number, team id) under the numeric
                        // dimension id, merging rows from all sub-keys of that dimension into one
                        // list.
                        List<Triple<Long, String, Long>> otDimList = oTDimValueMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(16));
                        otDimList.add(Triple.of(structProject, otNumber, otId));
                    }
                }
            }
        }
        return dimInfoMap;
    }

    /**
     * A null or zero team type counts as not custom without any query. Otherwise the team type's
     * iscustom flag must be the string "1".
     */
    private static boolean isOrgTeamTypeCustom(Long teamTypeId) {
        if (Objects.isNull(teamTypeId) || Objects.equals(teamTypeId, 0L)) {
            return false;
        }

        HRBaseServiceHelper teamTypeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject cusTeamType = teamTypeServiceHelper.queryOne("iscustom",
                new QFilter[]{new QFilter("id", "=", teamTypeId)});
        // queryOne is assumed to return a row for an existing team type id. The result is read
        // without a null check.
        return HRStringUtils.equals("1", cusTeamType.getString("iscustom"));

    }

    /**
     * Same value resolution as structDimInfo, except that org-team dimensions are resolved from
     * the caller's orgteamIds instead of allDimValList. Every org-team dimension therefore
     * receives the same set of teams.
     */
    public static Map<Long,Map<String,Pair<String,String>>> structDimInfoById(Map<Long,List<String>> allDimValList,List<Long> orgteamIds) {
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimArr = dimHelper.query("id,datasource,hrbu.id,entitytype.id,teamtype.id,entry.displayvalue,entry.value",
                new QFilter[]{new QFilter("id", "in", allDimValList.keySet())});
        Map<Long, Map<String, Pair<String, String>>> dimInfoMap = new HashMap<>(16);
        for (DynamicObject dim : dimArr) {
            Long dimId = dim.getLong("id");
            String datasource = dim.getString("datasource");
            if (HRStringUtils.equals("basedata", datasource)) {
                queryBDDimValues(dimId, dim, allDimValList, dimInfoMap);
            } else if (HRStringUtils.equals("enum", datasource)) {
                // Stores (display value, raw value) per enum value, matching the second
                // structDimInfo overload.
                Map<String, Pair<String, String>> enumVal = dim.getDynamicObjectCollection("entry").stream().filter(it -> allDimValList.get(dimId).contains(it.getString("value"))).collect(Collectors.toMap(it -> it.getString("value"),it -> Pair.of(it.getString("displayvalue"), it.getString("value"))));
                dimInfoMap.put(dimId, enumVal);
            } else if (HRStringUtils.equals("hrbu", datasource)) {
                String buId = dim.getString("hrbu.id");
                if (!HRStringUtils.isEmpty(buId)) {
                    HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org");
                    List<Long> orgIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(Long::valueOf).collect(Collectors.toList());
                    Map<String, Pair<String, String>> orgVal = orgStructureHelper.queryOriginalCollection("id,name,number",
                                    new QFilter[]{new QFilter("id", "in", orgIds)}).stream().collect(Collectors.toMap(it -> it.getString("id"),
                                    it -> Pair.of(it.getString("name"), it.getString("number")),
                                    (oldVal, newVal) -> oldVal));
                    dimInfoMap.put(dimId, orgVal);

                }
            }
            else if(HRStringUtils.equals("orgteam",datasource)){
                // One filter serves both structure queries below, so a team found in either entity
                // gets an entry.
                QFilter filter = new QFilter("orgteam.id", "in", orgteamIds);
                HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgstructure");
                Map<String, Pair<String, String>> orgTeamVal = orgTeamHelper.queryOriginalCollection("orgteam.id,orgteam.number,orgteam.name,structproject.id",
                        new QFilter[]{filter,new QFilter("iscurrentversion","=","1")}).stream().collect(Collectors.toMap(it -> it.getString("orgteam.id"),
                        it -> Pair.of(it.getString("orgteam.name"), it.getString("orgteam.number")),
                        (oldVal,newVal) -> oldVal));
                HRBaseServiceHelper customOrgTeamHelper = new HRBaseServiceHelper("haos_customotstruct");
                Map<String, Pair<String, String>> customOrgTeamVal = customOrgTeamHelper.queryOriginalCollection("orgteam.id,orgteam.number,orgteam.name,structproject.id",
                                new QFilter[]{filter,new QFilter("iscurrentversion","=","1")}).stream().collect(Collectors.toMap(it -> it.getString("orgteam.id"),
                        it -> Pair.of(it.getString("orgteam.name"), it.getString("orgteam.number")),
                        (oldVal,newVal) -> oldVal));
                // As in structDimInfo, custom-structure rows replace administrative rows that
                // share a team id.
                orgTeamVal.putAll(customOrgTeamVal);
                dimInfoMap.put(dimId,orgTeamVal);
            }

        }
        return dimInfoMap;
    }

    /**
     * Resolves base-data dimension values by id into (name, number) pairs. If the dimension has no
     * entity type, nothing is added for it.
     */
    protected static void queryBDDimValues(long dimId, DynamicObject dim, Map<Long, List<String>> allDimValList, Map<Long, Map<String, Pair<String, String>>> dimInfoMap){
        String entityId = dim.getString("entitytype.id");
        if(HRStringUtils.isEmpty(entityId)) {
            return;
        }
        // The entity's primary key type decides whether the stored string ids must be converted to
        // Long before filtering on id.
        ISimpleProperty propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey();
        HRBaseServiceHelper bdHelper = new HRBaseServiceHelper(entityId);

        List<String> valIds = allDimValList.get(dimId);
        DynamicObjectCollection bdCol;
        // 基础长整型ID
        if (propertyType instanceof LongProp) {
            // For long keys, non-numeric strings are dropped rather than failing the query. For
            // example, ["12", "abc"] becomes [12].
            List<Long> longIds = allDimValList.get(dimId).stream().filter(StringUtils::isNumeric).map(Long::valueOf)
                    .collect(Collectors.toList());
            bdCol = bdHelper.queryOriginalCollection("id,name,number", new QFilter[] { new QFilter("id", "in", longIds) });
        } else {
            bdCol = bdHelper.queryOriginalCollection("id,name,number", new QFilter[] { new QFilter("id", "in", valIds) });
        }

        // Keys are the id read back as a string, so they line up with the strings the caller
        // supplied. Duplicate ids keep the first row.
        Map<String, Pair<String, String>> bdValMap = bdCol.stream().collect(
                Collectors.toMap(it -> it.getString("id"), it -> Pair.of(it.getString("name"), it.getString("number")), (oldVal, newVal) -> oldVal));
        dimInfoMap.put(dimId, bdValMap);
    }

    /**
     * Reverse base-data lookup from number to id, keyed by dimension id as a string. If the lookup
     * fails, the error is logged and no entry is added, so callers cannot tell a failure apart
     * from a dimension with no entity type.
     */
    protected static void queryBDDimValuesByNumber(long dimId,
                                                   DynamicObject dim,
                                                   Map<String, List<String>> allDimValList,
                                                   Map<String, Map<String, String>> dimInfoMap){
        String entityId = dim.getString("entitytype.id");
        if(HRStringUtils.isEmpty(entityId)) {
            return;
        }
        HRBaseServiceHelper bdHelper = new HRBaseServiceHelper(entityId);
        DynamicObjectCollection bdCol;
        try {
            // The inheritance relation returned for the entity type decides whether the
            // current-version filter is needed. Any value other than "0" adds it.
            String result = HisModelController.getInstance().entityInhRelation(entityId);
            String dimIdStr = String.valueOf(dimId);
            if(!HRStringUtils.equals(result,"0")){//历史模型实体，只取当前版本
                bdCol = bdHelper.queryOriginalCollection("id,number", new QFilter[]{new QFilter("number", "in", allDimValList.get(dimIdStr)),new QFilter("iscurrentversion","=","1")});
            }else{
                bdCol = bdHelper.queryOriginalCollection("id,number", new QFilter[] { new QFilter("number", "in", allDimValList.get(dimIdStr)) });
            }

            // Maps each number to its id. Duplicate numbers keep the first row, which the
            // current-version filter above is meant to make unique for history-model entities.
            Map<String, String> bdValMap = bdCol.stream().collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("id"),(oldVal, newVal) -> oldVal));
            dimInfoMap.put(dimIdStr, bdValMap);
        }
        catch (Exception ex){
            LOG.error("queryBDDimValuesByNumber error",ex);
        }
    }

    /**
     * Groups the function permissions of each role as (app id, entity number, permission item id)
     * triples, in the order of the role's entry rows.
     */
    public static Map<String, List<RoleFuncInfo>> queryRoleFuncInfo(Set<String> roleIds) {
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_roleperm");
        DynamicObject[] dyns = roleHelper.query("roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp,roleperm.droleid",
                new QFilter[] { new QFilter("roleid", "in", roleIds) });
        Map<String, List<RoleFuncInfo>> roleFuncMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : dyns) {
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("roleperm");
            // The filter uses "roleid" but the key is read from "roleid.id". If two header rows
            // share a role id, the later one replaces the earlier list instead of extending it.
            String roleId = dy.getString("roleid.id");
            List<RoleFuncInfo> funcInfos = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject entryDy : entry) {
                String appId = entryDy.getString("bizapp.id");
                String entityNum = entryDy.getString("entity.number");
                String permItemId = entryDy.getString("permitem.id");
                funcInfos.add(new RoleFuncInfo(appId, entityNum, permItemId));
            }
            roleFuncMap.put(roleId, funcInfos);
        }
        return roleFuncMap;
    }

    /**
     * Indexes data rules by id, with the entity number and the enable flag loaded. Ids that are
     * not found simply have no entry.
     */
    public static Map<Long, DynamicObject> queryDataRuleInfo(Set<Long> dataRuleIds) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_datarule");
        DynamicObject[] dataRuleDynaColl = dataRuleHelper.query("id,entitynum.number,enable",
                new QFilter[] { new QFilter("id", "in", dataRuleIds) });
        Map<Long, DynamicObject> dataRuleMap = Maps.newHashMapWithExpectedSize(dataRuleDynaColl.length);
        Arrays.stream(dataRuleDynaColl).forEach(dyna -> dataRuleMap.put(dyna.getLong("id"), dyna));
        return dataRuleMap;
    }

    /**
     * Indexes platform roles by id string together with their enable flag. Callers test for
     * absence to find roles that do not exist.
     */
    public static Map<String, DynamicObject>  querySysRoleInfo(Set<String> roleIds) {
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject[] dyns = roleHelper.query("id,enable", new QFilter[]{
                new QFilter("id", "in", roleIds)
        });
        Map<String, DynamicObject> sysRoleMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject roleDyna: dyns){
            sysRoleMap.put(roleDyna.getString("id"), roleDyna);
        }
        return sysRoleMap;
    }

    /**
     * Indexes platform users by id together with their forbidden flag.
     */
    public static Map<Long, DynamicObject> querySysUserInfo(Set<Long> userIds) {
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject[] dyns = userHelper.query("id,isforbidden", new QFilter[]{
                new QFilter("id", "in", userIds)
        });
        Map<Long, DynamicObject> sysUserMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject userDyna: dyns){
            sysUserMap.put(userDyna.getLong("id"), userDyna);
        }
        return sysUserMap;
    }

    /**
     * Indexes a user's permission files by user and org. For example, user 5 in org 7 is stored
     * under "5_7", so lookups must build the key with joinToKey in that order.
     */
    public static Map<String, DynamicObject> queryPermFileInfo(Set<Long> userIds) {
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObject[] dyns = userHelper.query("user.id,org.id,permfileenable", new QFilter[]{
                new QFilter("user.id", "in", userIds)
        });
        Map<String, DynamicObject> permFileMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject fileDyna: dyns){
            permFileMap.put(joinToKey(fileDyna.getLong("user.id"),
                    fileDyna.getLong("org.id")), fileDyna);
        }
        return permFileMap;
    }

    /**
     * Groups the business function ids assigned to each role. A set drops repeated assignments,
     * and roles with no rows are absent from the map.
     */
    public static Map<String, Set<Long>> queryRoleBucaFuncInfo(Set<String> roleIds) {
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        DynamicObject[] dyns = userHelper.query("role,hrbucafunc", new QFilter[]{
                new QFilter("role", "in", roleIds)
        });
        Map<String, Set<Long>> roleBucaFuncMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject bucaDyna: dyns){
            String roleId = bucaDyna.getString("role");
            Set<Long> bucaList = roleBucaFuncMap.get(roleId);
            if(bucaList == null){
                bucaList = Sets.newHashSetWithExpectedSize(16);
                roleBucaFuncMap.put(roleId, bucaList);
            }
            bucaList.add(bucaDyna.getLong("hrbucafunc"));
        }
        return roleBucaFuncMap;
    }

    /**
     * Passes no filter, so every business function record is loaded into an id to name map on each
     * call.
     */
    public static Map<Long,String> queryBucaFuncInfo() {
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject[] dyns = userHelper.query("id,name", null);
        Map<Long, String> bucaFuncMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject bucaDyna: dyns){
            bucaFuncMap.put(bucaDyna.getLong("id"), bucaDyna.getString("name"));
        }
        return bucaFuncMap;
    }

    /**
     * Indexes HR role records by id string, carrying only the property field.
     */
    public static Map<String, DynamicObject> queryHrRoleInfo(Set<String> roleIds) {
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObject[] dyns = hrRoleHelper.query("id,property", new QFilter[]{
                new QFilter("id", "in", roleIds)
        });
        Map<String, DynamicObject> hrRoleDynaMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject hrRoleDyna: dyns){
            hrRoleDynaMap.put(hrRoleDyna.getString("id"), hrRoleDyna);
        }
        return hrRoleDynaMap;
    }

    /**
     * Groups dimension ids by role and business function. For example, role "300" with function 12
     * is stored under "300_12". Roles with no rows are absent rather than mapped to an empty set.
     */
    public static Map<String, Set<Long>> queryRoleDimensionInfo(Set<String> roleIds) {
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] dyns = userHelper.query("role.id,bucafunc.id,dimension.id", new QFilter[]{
                new QFilter("role", "in", roleIds)
        });
        Map<String, Set<Long>> roleBucaDimMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject roleDimDyna: dyns){
            String key = joinToKey(roleDimDyna.getString("role.id"),
                    roleDimDyna.getLong("bucafunc.id"));
            Set<Long> dimIdList = roleBucaDimMap.get(key);
            if(dimIdList == null){
                dimIdList = Sets.newHashSetWithExpectedSize(16);
                roleBucaDimMap.put(key, dimIdList);
            }
            dimIdList.add(roleDimDyna.getLong("dimension.id"));
        }
        return roleBucaDimMap;
    }

    /**
     * Loads the names of all dimensions with no filter, for labelling dimension ids.
     */
    public static Map<Long,String> queryDimNameInfo() {
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dyns = dimHelper.query("id,name", null);
        Map<Long, String> dimNameMap = Maps.newHashMapWithExpectedSize(dyns.length);
        for(DynamicObject dimDyna: dyns){
            dimNameMap.put(dimDyna.getLong("id"), dimDyna.getString("name"));
        }
        return dimNameMap;
    }

    /**
     * Every requested role is pre-seeded with an empty list, so roles without business units map
     * to an empty list instead of being absent. This seeding also guarantees that the get in the
     * loop finds a list for any returned role that was among those requested.
     */
    public static Map<String, List<Long>> queryRoleBus(Set<String> roleIds) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("role,org.id", new QFilter[]{
                new QFilter("role", "in", roleIds)
        });
        Map<String, List<Long>> roleBusMap = Maps.newHashMapWithExpectedSize(roleIds.size());
        roleIds.forEach(roleId-> roleBusMap.put(roleId,
                Lists.newArrayListWithExpectedSize(16)));
        for(DynamicObject roleBuDyna: roleBuDynaArr){
            String roleId = roleBuDyna.getString("role");
            roleBusMap.get(roleId).add(roleBuDyna.getLong("org.id"));
        }
        return roleBusMap;
    }

    /**
     * Loads role dimension groups for the given role numbers and groups them by role number, not
     * by id. A role number with no groups is absent from the map.
     */
    public static Map<String, List<DynamicObject>> batchQueryRoleDimGrp(Set<String> roleNumbers) {
        HRBaseServiceHelper permRoleHelper = new HRBaseServiceHelper("perm_role");
        // The map goes from id to number, so each group row can be translated back to the number
        // the caller asked for. Duplicate ids would make toMap throw because no merge function is
        // given.
        Map<String, String> roleIdNameMap = permRoleHelper.queryOriginalCollection("id,number", new QFilter[]{
                new QFilter("number", "in", roleNumbers)
        }).stream().collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("number")));
        HRBaseServiceHelper roleDimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        // Full objects are loaded, not only selected fields, so callers receive the complete group
        // records.
        DynamicObject[] roleDimGrpArr = roleDimGrpHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("role.id", "in", roleIdNameMap.keySet())});
        Map<String, List<DynamicObject>> roleDimGrpMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject roleDimGrp : roleDimGrpArr) {
            String roleId = roleDimGrp.getString("role.id");
            List<DynamicObject> roleDimGrpList = roleDimGrpMap.computeIfAbsent(roleIdNameMap.get(roleId),
                    key -> Lists.newArrayListWithExpectedSize(10));
            roleDimGrpList.add(roleDimGrp);
        }
        return roleDimGrpMap;
    }
}
