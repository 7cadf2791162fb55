/*
 * Static helpers for the calculated fields of a warning scene. For a scene, they fetch the joined
 * entities and query fields from WarningSceneService, and FieldDefineService turns these into a
 * field tree. buildEntityFieldList flattens that tree into plain maps, one per field. Calculated
 * fields are loaded by the scene id. assembleCalFields converts them in two passes: first each bo
 * gets its own attributes and the aliases of the entity fields it references, then an id-keyed map
 * links each bo to the calculated-field bos it references. The two loaders return an empty list
 * for a null scene, and log any exception and return null.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * 计算字段相关方法类
 **/
@ExcludeFromJacocoGeneratedReport
public class CalFieldHelper implements WarnCalFieldConstants {

    private static final Log LOG = LogFactory.getLog(CalFieldHelper.class);

    /**
     * 根据预警场景加载其关联实体和查询字段中的所有字段，进行树显示
     * @param warnScene :预警方案动态对象
     * @return views : List<FieldTreeNode>, 字段过滤树的树结构视图
     */
    public static List<FieldTreeNode> getAllEntityFieldsByTree(DynamicObject warnScene) {
        // Callers must handle both outcomes: an empty list when the scene is null, and null when
        // any step below throws.
        try {
            if (warnScene == null) {
                return Collections.emptyList();
            }
            long warningObjId = warnScene.getLong("id");
            // 预警服务实例获取预警对象的关联实体和查询字段
            WarningSceneService warningSceneService = WarningSceneService.getInstance();
            // The identity map followed by collect gives a new list typed as JoinEntityCommonBo,
            // and likewise for the query fields below.
            List<JoinEntityCommonBo> warnJoinEntityBos = warningSceneService.queryAllJoinEntitiesAndAssemble(warnScene)
                .stream().map(join -> join).collect(Collectors.toList());
            List<QueryFieldCommonBo> warnQueryFieldBos = warningSceneService.queryAllQueryFieldsAndAssemble(warnScene)
                .stream().map(field->field).collect(Collectors.toList());
            FieldDefineService fieldDefineService = new FieldDefineService();
            // The returned nodes are the tree that buildEntityFieldList later flattens.
            return fieldDefineService.getEntityAllFields(warnJoinEntityBos, warnQueryFieldBos);
        }catch (Exception exception) {
            LOG.error("error:", exception);
        }
        // Reached only when an exception was caught, so the result is null and not an empty list.
        return null;
    }

    /**
     * 加载预警场景下的所有计算字段
     * @param warnSceneObj : 计算字段源对象，通过源对象id过滤出所有计算字段
     * @return calFieldBos : List<WarnCalFieldBo>, 过滤出来的所有计算字段
     */
    public static List<WarnCalFieldBo> getAllCalculateFields(DynamicObject warnSceneObj){

        try {
            if (warnSceneObj == null) {
                return Collections.emptyList();
            }
            long warningObjId = warnSceneObj.getLong("id");
            // 计算字段实体的服务实例
            WarnCalcFieldService expFieldService = WarnCalcFieldService.getInstance();
            // Selects the calculated fields whose source id equals this scene's id.
            return expFieldService.loadAllFieldCalFieldsBySourceIdForBo(warningObjId);
        }catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return null;
    }

    /**
     * 将FieldTreeNode结构变为map集合结构,树结构的复杂性有时候不利于结构和数据的传输
     * 此方法比较单纯，将传入的集合中字段节点的内容重构给map的根节点，只有字段主键id节点不用
     * @param treeNodeFields :字段树列表
     * @param getSelect : 是否只获取选中的字段信息，true为获取，false为获取所有
     * @return Map :字段树形结构数据的map形式
     */
    public static List<Map<String, Object>> buildEntityFieldList(List<FieldTreeNode> treeNodeFields, boolean getSelect) {
        // This list is returned even after an exception. A failure part way yields the fields
        // gathered so far, and a null treeNodeFields yields an empty list.
        List<Map<String, Object>> fields = Lists.newArrayListWithExpectedSize(10);
        try {
            for (FieldTreeNode fieldTreeNode : treeNodeFields) {
                List<FieldTreeNode> children = fieldTreeNode.getChildren();
                // A field node whose path ends in ".id" falls into the else branch. It is never
                // emitted itself, but its children, if it has any, are still searched.
                if (fieldTreeNode.getField() && !fieldTreeNode.getFieldPath().endsWith(".id")) {
                    // 只获取选中字段时跳过未选中的字段
                    if (getSelect && (fieldTreeNode.getSelected() == null || !fieldTreeNode.getSelected())) {
                        continue;
                    }

                    // 把此节点的信息拆出来装入map中
                    Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
                    fieldMap.put("fieldName", fieldTreeNode.getName());
                    fieldMap.put("fieldNumber", fieldTreeNode.getFieldAlias());
                    fieldMap.put("valueType", fieldTreeNode.getValueType());

                    // Optional keys are added only when they hold text, so consumers must read a
                    // missing key as "none".
                    if (HRStringUtils.isNotEmpty(fieldTreeNode.getBaseDataNum())) {
                        fieldMap.put("baseDataNum", fieldTreeNode.getBaseDataNum());
                    }

                    if (HRStringUtils.isNotEmpty(fieldTreeNode.getEnumEntityNum())) {
                        fieldMap.put("enumEntityNum", fieldTreeNode.getEnumEntityNum());
                    }
                    // When getSelect is false, this value may be null.
                    fieldMap.put("isSelected", fieldTreeNode.getSelected());
                    // 将此字段信息加到返回字段信息列表中
                    fields.add(fieldMap);
                } else {
                    // Nested fields are appended at the parent's position, which gives depth-first
                    // order. A non-field node with no children contributes nothing.
                    if (children != null && !children.isEmpty()) {
                        // 如果此层级不是字段层级，向下一级递归查询字段信息
                        fields.addAll(buildEntityFieldList(children, getSelect));
                    }
                }
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return fields;
    }

    /**
     * 将计算字段的动态类型数组转化为bo类型的计算字段列表
     * @param calFields :计算字段动态类型数组
     * @param refCalFieldBos :所有已经配置过的计算字段，不是本次要转换为bo的参数数组，而是已经转换好的集合
     * @return calFieldBoList : List<WarnCalFieldBo>，转换后完整的计算字段结构的列表
     */
    public static List<WarnCalFieldBo> assembleCalFields(DynamicObject[] calFields, List<WarnCalFieldBo> refCalFieldBos) {

        // A fresh mutable list is returned, so callers may add to it.
        if (calFields == null || calFields.length == 0) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        // 先组装计算字段本身属性列表
        List<WarnCalFieldBo> calFieldBoList = Lists.newArrayListWithCapacity(10);
        for (DynamicObject calFieldDy : calFields) {
            // First pass: each bo gets only its own attributes, so every id exists before any
            // references are resolved. Collectors.toMap throws IllegalStateException on a
            // duplicate id, and that exception is not caught.
            calFieldBoList.add(assembleCalFieldBo(calFieldDy));
        }
        // 组装完计算字段自身列表后将计算字段自身列表转化为map，方便引用计算字段属性数据的时候直接拿就可以
        Map<String, WarnCalFieldBo> calFieldMap =
            calFieldBoList.stream().collect(Collectors.toMap(WarnCalFieldBo::getId, bo -> bo));
        // 如果已经有转化好的计算字段，需要和刚刚转化完成的计算字段一起放入到map中，方便参数引用
        if (refCalFieldBos != null && !refCalFieldBos.isEmpty()) {
            // 同样将这个集合list转化为map形式，方便处理不同方法返回的计算字段集合list
            calFieldMap.putAll(refCalFieldBos.stream().collect(Collectors.toMap(WarnCalFieldBo::getId, bo -> bo)));
        }

        // 为每个计算字段装配其引用的计算字段
        for (DynamicObject calFieldDy : calFields) {
            // Second pass, run only after the map is complete, so a field can reference one that
            // appears later in the array. Where an id is in both sources, the map holds the
            // refCalFieldBos entry, because putAll overwrites. The result is then sorted by index.
            assembleCalFieldRefCalField(calFieldDy, calFieldMap);
        }
        // 返回的计算字段按index排序
        return calFieldBoList.stream().sorted(Comparator.comparing(WarnCalFieldBo::getIndex)).collect(Collectors.toList());
    }

    /**
     * 为计算字段装配其引用的计算字段列表
     * @param calFieldDy :单个计算字段的动态类型对象
     * @param calFieldMap ：计算字段的自身属性map
     */
    private static void assembleCalFieldRefCalField(DynamicObject calFieldDy, Map<String, WarnCalFieldBo> calFieldMap) {
        // 当前被装配的计算字段
        String calId = calFieldDy.getString("id");
        // The number is used only in the error message below.
        String calFieldNumber = calFieldDy.getString("number");
        // 被当前装配的计算字段所引用的字段集合
        DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
        // A fresh list for each call, which replaces whatever list the bo held before.
        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithCapacity(10);
        // 循环引用字段分录
        for (DynamicObject refFieldDy : refFieldEntry) {
            // Only "calfield" entries are handled here. "entityfield" entries were already
            // collected in assembleCalFieldBo.
            String refType = refFieldDy.getString("reftype");
            // 如果引用的字段类型为计算字段类型
            if (HRStringUtils.equals(refType, "calfield")) {
                DynamicObject refCalFieldDy = refFieldDy.getDynamicObject("refcalfield");
                // A reference without its target object is logged with the field number and
                // skipped, so conversion continues with the remaining entries.
                if (refCalFieldDy == null) {
                    String tips =
                        String.format(Locale.ROOT, ResManager.loadKDString("计算字段%s的引用字段设置不正确，请重新创建该计算字段。",
                            "WarnExpFieldService_1", "hrmp-hrcs-warn-business", new Object[0]), calFieldNumber);
                    LOG.error(tips);
                    continue;
                }
                String refCalId = refCalFieldDy.getString("id");
                // 将被引用的引用计算字段装入到当前装配计算字段的引用计算字段列表属性中
                refCalFields.add(calFieldMap.get(refCalId));
            }
        }
        // 从map中获取出当前计算字段 覆盖给它一个被引用的计算字段列表
        WarnCalFieldBo calFieldBo = calFieldMap.get(calId);
        // The lookup finds a bo because the first pass put every id from calFields into the map.
        calFieldBo.setRefCalculateFields(refCalFields);
    }

    /**
     * 将计算字段动态对象转化为计算字段bo
     * @param calFieldDy :单个的计算字段动态类型参数，将其转化为带有自身所有属性的计算字段结构bo
     * @return calField : WarnCalFieldBo, 带有完整属性的计算字段结构bo类
     */
    private static WarnCalFieldBo assembleCalFieldBo(DynamicObject calFieldDy) {
        // The multilingual name is cast to OrmLocaleValue and reduced to a single string by
        // AnalyseObjectUtil.
        WarnCalFieldBo calField = new WarnCalFieldBo(
            AnalyseObjectUtil.getLocaleString((OrmLocaleValue) calFieldDy.getLocaleString("name")),
            calFieldDy.getString("number"));
        calField.setId(calFieldDy.getString("id"));
        calField.setIndex(calFieldDy.getInt("index"));
        calField.setExpr(calFieldDy.getString("expr"));
        calField.setViewExpr(calFieldDy.getString("viewexpr"));
        calField.setType(calFieldDy.getString("type"));
        calField.setOrder(calFieldDy.getInt("order"));
        calField.setValueType(calFieldDy.getString("valuetype"));
        calField.setControlType(calFieldDy.getString("controltype"));
        calField.setSelected(calFieldDy.getBoolean("isselected"));
        String calMethod = calFieldDy.getString("calmethod");
        // A null or empty calculation method defaults to "normal". For example, a stored ""
        // becomes "normal".
        if (HRStringUtils.isEmpty(calMethod)) {
            calMethod = "normal";
        }
        calField.setCalMethod(calMethod);
        calField.setHideField(calFieldDy.getBoolean("hidefield"));
        calField.setSource(calFieldDy.getString("source"));
        calField.setSourceId(calFieldDy.getString("sourceid"));
        // 引用的实体字段
        DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
        List<String> refEntityFields = Lists.newArrayListWithCapacity(10);
        // 循环引用字段分录
        for (DynamicObject refFieldDy : refFieldEntry) {
            String refType = refFieldDy.getString("reftype");
            String fieldAlias = "";
            // Only "entityfield" entries add their alias, in entry order. With none of them,
            // refEntityFields stays an empty list and never becomes null.
            if (HRStringUtils.equals(refType, "entityfield")) {
                fieldAlias = refFieldDy.getString("reffieldalias");
                refEntityFields.add(fieldAlias);
            }
        }
        calField.setRefEntityFields(refEntityFields);
        return calField;
    }
}
