/*
 * Turns the before and after states of a role's permission settings into change-log entry rows for
 * the "hrcs_permlog" entity. Subclasses implement doHandler and call the protected methods,
 * passing before and after model lists. Each method keys both lists, then classifies every item as
 * added, modified or deleted, and appends one row per change to a collection on the log object. It
 * also sets the row's before and after values and its description text. RoleLogBaseService fills
 * row details and supplies the description strings and display text. Modified models are written
 * back with their before values.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.handler.RoleLogBaseService;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;

/**
 * @Description 抽取log不同类型抽取的公共方法
 */
public abstract class PermLogHandler {

    /**
     * Shared by every subclass and every call; it only creates empty entry rows for the named
     * entry collections of "hrcs_permlog" and holds no per-call state.
     */
    protected static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * Entry point each concrete handler must supply; it receives the log object whose entry
     * collections the protected helpers below fill.
     */
    public abstract void doHandler(DynamicObject dyn);

    /**
     * Compares basic-data rule assignments keyed by app, entity and field, and appends to
     * rangeBdEntry first the added rows, then the modified rows, then the deleted rows. For
     * example, before {A#E#f1 → rule 10} and after {A#E#f1 → rule 20, A#E#f2 → rule 30} give a
     * modify row 10→20 and an add row for 30, and no delete row.
     */
    protected void setRangeBdEntry(DynamicObjectCollection rangeBdEntry, List<BDDataRuleModel> beforeBdDataRuleModelList,
                                                List<BDDataRuleModel> bdDataRuleModelList) {
        // The before and after rule ids are merged into one set so all rule descriptions come from
        // a single getLongStringMap lookup, which is used for both the before and after columns.
        Set<Long> beforeBdDataRuleIds = beforeBdDataRuleModelList.stream().map(BDDataRuleModel::getDataRuleId).collect(Collectors.toSet());
        Set<Long> bdDataRuleIds = bdDataRuleModelList.stream().map(BDDataRuleModel::getDataRuleId).collect(Collectors.toSet());
        beforeBdDataRuleIds.addAll(bdDataRuleIds);
        Map<Long, String> map = RoleLogBaseService.getInstance().getLongStringMap(new ArrayList<>(beforeBdDataRuleIds));
        // When two models share a key, the merge function keeps the later one instead of throwing,
        // so each key maps to the last model in its list.
        Map<String, BDDataRuleModel> beforeFieldPermMap = beforeBdDataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByBdDataRule, model -> model, (v1, v2) -> v2));
        Map<String, BDDataRuleModel> fieldPermMap = bdDataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByBdDataRule, model -> model, (v1, v2) -> v2));
        // The sizes are only capacity hints; the lists grow as needed.
        List<BDDataRuleModel> newBdDataRuleModelList = Lists.newArrayListWithExpectedSize(bdDataRuleModelList.size());
        List<BDDataRuleModel> modifyBdDataRuleModelList = Lists.newArrayListWithExpectedSize(bdDataRuleModelList.size());
        // The loop walks the list, not the keyed map, so two after-models with the same key are
        // each classified and can each yield a row.
        for (BDDataRuleModel model : bdDataRuleModelList) {
            // A key missing from the before map means the field gained a rule, so the model is
            // logged as added.
            if (!beforeFieldPermMap.containsKey(getKeyByBdDataRule(model))) {
                // 新增
                newBdDataRuleModelList.add(model);
            } else {
                // 修改
                BDDataRuleModel beforeModel = beforeFieldPermMap.get(getKeyByBdDataRule(model));
                // The same key with the same rule id means nothing changed, and no row is written.
                if (null == beforeModel || beforeModel.getDataRuleId() == model.getDataRuleId()) {
                    continue;
                } else {
                    // This stores the old rule id on the caller's model, because the modify rows
                    // below read it back through getBeforeDataRuleId.
                    model.setBeforeDataRuleId(beforeModel.getDataRuleId());
                    modifyBdDataRuleModelList.add(model);
                }
            }
        }
        for (BDDataRuleModel bdDataRuleModel : newBdDataRuleModelList) {
            // getBdEntry fills the common row fields from the model; the before columns are
            // cleared because an added rule has no prior value.
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            entryDyna.set("rolebddr_beforedr", null);
            entryDyna.set("rolebddr_beforedrdesc", "");
            entryDyna.set("rolebddr_afterdr", bdDataRuleModel.getDataRuleId());
            entryDyna.set("rolebddr_afterdrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getAddStr());
            rangeBdEntry.add(entryDyna);
        }
        for (BDDataRuleModel bdDataRuleModel : modifyBdDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            // A modify row carries both ids and their looked-up descriptions, so the log shows the
            // rule swap on one line.
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            entryDyna.set("rolebddr_beforedr", bdDataRuleModel.getBeforeDataRuleId());
            entryDyna.set("rolebddr_beforedrdesc", map.get(bdDataRuleModel.getBeforeDataRuleId()));
            entryDyna.set("rolebddr_afterdr", bdDataRuleModel.getDataRuleId());
            entryDyna.set("rolebddr_afterdrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeBdEntry.add(entryDyna);
        }
        // 找出删除的数据
        List<BDDataRuleModel> deleteBdDataRuleModelList = Lists.newArrayListWithExpectedSize(beforeBdDataRuleModelList.size());
        // The reverse check: a before key absent from the after map means the field's rule was
        // removed.
        for (BDDataRuleModel model : beforeBdDataRuleModelList) {
            if (!fieldPermMap.containsKey(getKeyByBdDataRule(model))) {
                deleteBdDataRuleModelList.add(model);
            }
        }

        for (BDDataRuleModel bdDataRuleModel : deleteBdDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            // Delete rows put the old rule into the before columns and leave the after columns
            // empty, mirroring the add rows.
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            entryDyna.set("rolebddr_beforedr", bdDataRuleModel.getDataRuleId());
            entryDyna.set("rolebddr_beforedrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            entryDyna.set("rolebddr_afterdr", null);
            entryDyna.set("rolebddr_afterdrdesc", "");
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getDelStr());
            rangeBdEntry.add(entryDyna);
        }

    }

    /**
     * 简易范围授权数据
     * @param rangeDrEntry
     * @param beforeDataRuleModelList
     * @param dataRuleModelList
     */
    protected void setRangeDrEntry(DynamicObjectCollection rangeDrEntry, List<DataRuleModel> beforeDataRuleModelList,
                            List<DataRuleModel> dataRuleModelList) {
        // Same add/modify/delete flow as setRangeBdEntry, but for data rules keyed by app, entity
        // and permission item id, with rows written to the "rangedrentry" collection.
        Set<Long> beforeDataRuleIds = beforeDataRuleModelList.stream().map(DataRuleModel::getDataRuleId).collect(Collectors.toSet());
        Set<Long> DataRuleIds = dataRuleModelList.stream().map(DataRuleModel::getDataRuleId).collect(Collectors.toSet());
        beforeDataRuleIds.addAll(DataRuleIds);
        Map<Long, String> idMap = RoleLogBaseService.getInstance().getLongStringMap(new ArrayList<>(beforeDataRuleIds));
        // Duplicate keys keep the last model; rule descriptions in idMap cover ids from both
        // lists.
        Map<String, DataRuleModel> beforeMap = beforeDataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByDataRule, model -> model, (v1, v2) -> v2));
        Map<String, DataRuleModel> map = dataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByDataRule, model -> model, (v1, v2) -> v2));
        List<DataRuleModel> newDataRuleModelList = Lists.newArrayListWithExpectedSize(dataRuleModelList.size());
        List<DataRuleModel> modifyDataRuleModelList = Lists.newArrayListWithExpectedSize(dataRuleModelList.size());
        for (DataRuleModel model : dataRuleModelList) {
            if (!beforeMap.containsKey(getKeyByDataRule(model))) {
                // 新增
                newDataRuleModelList.add(model);
            } else {
                // 修改
                DataRuleModel beforeModel = beforeMap.get(getKeyByDataRule(model));
                // An unchanged rule id on a matching key produces no row; otherwise the old id is
                // written onto the after model for the modify row.
                if (null == beforeModel || beforeModel.getDataRuleId() == model.getDataRuleId()) {
                    continue;
                } else {
                    model.setBeforeDataRuleId(beforeModel.getDataRuleId());
                    modifyDataRuleModelList.add(model);
                }
            }
        }
        for (DataRuleModel dataRuleModel : newDataRuleModelList) {
            // Added rows leave roledr_beforedr null and its description empty.
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            entryDyna.set("roledr_beforedr", null);
            entryDyna.set("roledr_beforedrdesc", "");
            entryDyna.set("roledr_afterdr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_afterdrdesc", idMap.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getAddStr());
            rangeDrEntry.add(entryDyna);
        }
        for (DataRuleModel dataRuleModel : modifyDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            entryDyna.set("roledr_beforedr", dataRuleModel.getBeforeDataRuleId());
            entryDyna.set("roledr_beforedrdesc", idMap.get(dataRuleModel.getBeforeDataRuleId()));
            entryDyna.set("roledr_afterdr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_afterdrdesc", idMap.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeDrEntry.add(entryDyna);
        }
        // 找出删除的数据
        List<DataRuleModel> deleteFieldPermLogModelList = Lists.newArrayListWithExpectedSize(beforeDataRuleModelList.size());
        // Before models whose key no longer appears after the change are collected as deletions
        // and logged after all adds and modifies.
        for (DataRuleModel model : beforeDataRuleModelList) {
            if (!map.containsKey(getKeyByDataRule(model))) {
                deleteFieldPermLogModelList.add(model);
            }
        }

        for (DataRuleModel dataRuleModel : deleteFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            entryDyna.set("roledr_beforedr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_beforedrdesc", idMap.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_afterdr", null);
            entryDyna.set("roledr_afterdrdesc", "");
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getDelStr());
            rangeDrEntry.add(entryDyna);
        }
    }

    /**
     * 填充范围授权数据
     * @param dyn
     * @return
     */
    protected DynamicObjectCollection setRangeFieldEntry(DynamicObject dyn,
                                           List<FieldPermLogModel> beforeFieldPermLogModelList,
                                           List<FieldPermLogModel> fieldPermLogModelList) {
        // Field permissions are keyed by app, entity and field number; a later duplicate replaces
        // an earlier one in each map.
        Map<String, FieldPermLogModel> beforeFieldPermMap = beforeFieldPermLogModelList.stream().collect(Collectors.toMap(this::getKeyFieldPerm, obj->obj, (v1, v2) -> v2));
        Map<String, FieldPermLogModel> fieldPermMap = fieldPermLogModelList.stream().collect(Collectors.toMap(this::getKeyFieldPerm, obj->obj, (v1, v2) -> v2));
        // Rows go straight into the log object's own "rangefieldentry" collection, and that same
        // collection is returned so the caller can inspect what was added.
        DynamicObjectCollection rangeFieldEntry = dyn.getDynamicObjectCollection("rangefieldentry");
        List<FieldPermLogModel> newFieldPermLogModelList = Lists.newArrayListWithExpectedSize(fieldPermLogModelList.size());
        List<FieldPermLogModel> modifyFieldPermLogModelList = Lists.newArrayListWithExpectedSize(fieldPermLogModelList.size());
        for (FieldPermLogModel model : fieldPermLogModelList) {
            if (!beforeFieldPermMap.containsKey(getKeyFieldPerm(model))) {
                // 新增
                newFieldPermLogModelList.add(model);
            } else {
                // 修改
                FieldPermLogModel beforeModel = beforeFieldPermMap.get(getKeyFieldPerm(model));
                // A field counts as modified only if its edit or view flag differs; identical
                // flags produce no row.
                if (Boolean.compare(beforeModel.getEdit(), model.getEdit()) == 0 && Boolean.compare(beforeModel.getView(), model.getView()) == 0) {
                    // 都一样，不修改
                } else {
                    // Both old flags are copied onto the after model so the modify loop can tell
                    // which flag changed.
                    model.setBeforeEdit(beforeModel.getEdit());
                    model.setBeforeView(beforeModel.getView());
                    modifyFieldPermLogModelList.add(model);
                }
            }
        }
        for (FieldPermLogModel fieldPermLogModel : newFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            // New fields have no before text; the after text is built by getRoleFieldString from
            // the model's current flags.
            RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
            entryDyna.set("rolefield_beforedata", "");
            entryDyna.set("rolefield_afterdata", RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel));
            entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getAddStr());
            rangeFieldEntry.add(entryDyna);
        }
        for (FieldPermLogModel fieldPermLogModel : modifyFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
            // These flags record which permission actually changed, and are passed to both string
            // builders so the before and after texts can be built from that. For example, edit
            // true→false with view unchanged sets only isEditModify.
            boolean isViewModify = false;
            boolean isEditModify = false;
            if (Boolean.compare(fieldPermLogModel.getBeforeEdit(), fieldPermLogModel.getEdit()) != 0) {
                isEditModify = true;
            }
            if (Boolean.compare(fieldPermLogModel.getBeforeView(), fieldPermLogModel.getView()) != 0) {
                isViewModify = true;
            }
            entryDyna.set("rolefield_beforedata", RoleLogBaseService.getInstance().getBeforeRoleFieldString(fieldPermLogModel, isEditModify, isViewModify));
            entryDyna.set("rolefield_afterdata", RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel, isEditModify, isViewModify));
            entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeFieldEntry.add(entryDyna);
        }

        // 找出删除的数据
        List<FieldPermLogModel> deleteFieldPermLogModelList = Lists.newArrayListWithExpectedSize(beforeFieldPermLogModelList.size());
        // Fields present before but missing after are logged as deletions, with their old
        // permission text in the before column.
        for (FieldPermLogModel model : beforeFieldPermLogModelList) {
            if (!fieldPermMap.containsKey(getKeyFieldPerm(model))) {
                deleteFieldPermLogModelList.add(model);
            }
        }
        for (FieldPermLogModel fieldPermLogModel : deleteFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
            entryDyna.set("rolefield_beforedata", RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel));
            entryDyna.set("rolefield_afterdata", "");
            entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getDelStr());
            rangeFieldEntry.add(entryDyna);
        }
        return rangeFieldEntry;
    }



    /**
     * 填充范围授权数据
     * @param rangeDataEntry
     * @param beforeDataRangeLogModelList
     * @param dataRangeLogModelList
     * @return
     */
    protected boolean setRangeDataEntry(DynamicObjectCollection rangeDataEntry,
                                        List<DataRangeLogModel> beforeDataRangeLogModelList,
                                        List<DataRangeLogModel> dataRangeLogModelList) {
        // Business data ranges are matched by business function id; a later duplicate id wins.
        Map<Long, DataRangeLogModel> beforeDataRangeMap = beforeDataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId,  obj->obj, (v1, v2) -> v2));
        Map<Long, DataRangeLogModel> dataRangeMap = dataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId, obj->obj, (v1, v2) -> v2));
        List<DataRangeLogModel> newDataRangeModelList = Lists.newArrayListWithExpectedSize(dataRangeLogModelList.size());
        List<DataRangeLogModel> deleteDataRangeModelList = Lists.newArrayListWithExpectedSize(beforeDataRangeLogModelList.size());

        // Unlike the other methods, modify rows are appended during this loop through
        // modifyDataRangeList, so they land in rangeDataEntry before the add rows and the delete
        // rows.
        for (DataRangeLogModel model : dataRangeLogModelList) {
            if (!beforeDataRangeMap.containsKey(model.getBuCaFuncId())) {
                // 新增
                newDataRangeModelList.add(model);
            } else {
                // 修改同一个业务功能模块的维度映射
                modifyDataRangeList(beforeDataRangeMap, model, rangeDataEntry);
            }
        }

        // Functions that had a range before but have none after are collected for delete rows.
        for (DataRangeLogModel model : beforeDataRangeLogModelList) {
            if (!dataRangeMap.containsKey(model.getBuCaFuncId())) {
                deleteDataRangeModelList.add(model);
            }
        }

        // An added function yields one row per dimension group. setDimValName runs first so the
        // display text built by getDimDisValue can use the names it sets.
        for (DataRangeLogModel model : newDataRangeModelList) {
            List<DimGrpLogModel> dimValues = model.getDimValues();
            RoleLogBaseService.getInstance().setDimValName(dimValues);
            for (DimGrpLogModel dimGrpLogModel : dimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", model.getBuCaFuncId());
                entryDyna.set("rangebiz_beforebizdata", "");
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                entryDyna.set("rangebiz_afterbizdata", sb);
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                rangeDataEntry.add(entryDyna);
            }
        }
        // 删除数据
        for (DataRangeLogModel model : deleteDataRangeModelList) {
            List<DimGrpLogModel> dimValues = model.getDimValues();
            RoleLogBaseService.getInstance().setDimValName(dimValues);
            for (DimGrpLogModel dimGrpLogModel : dimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", model.getBuCaFuncId());
                entryDyna.set("rangebiz_afterbizdata", "");
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                entryDyna.set("rangebiz_beforebizdata", sb);
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                rangeDataEntry.add(entryDyna);
            }
        }
        // True when the collection holds any row, which includes rows already present before this
        // call.
        return rangeDataEntry.size() > 0;
    }


    /**
     * 修改同一个业务功能模块的维度映射
     * @param beforeDataRangeMap
     * @param dataRangeLogModel
     * @param rangeDataEntry
     */
    private void modifyDataRangeList(Map<Long, DataRangeLogModel> beforeDataRangeMap, DataRangeLogModel dataRangeLogModel,
                                     DynamicObjectCollection rangeDataEntry) {
        DataRangeLogModel beforeModel = beforeDataRangeMap.get(dataRangeLogModel.getBuCaFuncId());
        List<DimGrpLogModel> beforeDimGrpLogModels = beforeModel.getDimValues();
        List<DimGrpLogModel> dimGrpLogModels = dataRangeLogModel.getDimValues();
        // 维度映射名称
        RoleLogBaseService.getInstance().setDimValName(beforeDimGrpLogModels);
        // Both lists get their display names set before any row text is built from them.
        RoleLogBaseService.getInstance().setDimValName(dimGrpLogModels);

        // beforeDimGrpLogModels 变前
        if (dimGrpLogModels.size() > beforeDimGrpLogModels.size()) {
            for (int i = 0; i < dimGrpLogModels.size(); i++) {
                // Indices past the end of the before list exist only in the after list, so they
                // are logged as added groups.
                if (i > beforeDimGrpLogModels.size() - 1) {
                    // 新增
                    DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                    entryDyna.set("rangebiz_bucafunc", dataRangeLogModel.getBuCaFuncId());
                    entryDyna.set("rangebiz_beforebizdata", "");
                    entryDyna.set("rangebiz_afterbizdata", RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModels.get(i)));
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                    rangeDataEntry.add(entryDyna);
                } else {
                    // 修改
                    handleModifyBizData(dataRangeLogModel, rangeDataEntry, beforeDimGrpLogModels, dimGrpLogModels, i);
                }    
            }
        } else if (dimGrpLogModels.size() < beforeDimGrpLogModels.size()) {
            // beforeDimGrpLogModels 变前
            for (int i = 0; i < beforeDimGrpLogModels.size(); i++) {
                // Indices past the end of the after list exist only in the before list, so they
                // are logged as deleted groups.
                if (i > dimGrpLogModels.size() - 1) {
                    // 删除
                    DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                    entryDyna.set("rangebiz_bucafunc", dataRangeLogModel.getBuCaFuncId());
                    entryDyna.set("rangebiz_beforebizdata", RoleLogBaseService.getInstance().getDimDisValue(beforeDimGrpLogModels.get(i)));
                    entryDyna.set("rangebiz_afterbizdata", "");
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                    rangeDataEntry.add(entryDyna);
                } else {
                    // 修改
                    handleModifyBizData(dataRangeLogModel, rangeDataEntry, beforeDimGrpLogModels, dimGrpLogModels, i);
                }
            }
        } else {
            // 修改
            for (int i = 0; i < dimGrpLogModels.size(); i++) {
                // With equal sizes, every position is a candidate modification, and a row is
                // written only where modifyVal finds a difference.
                handleModifyBizData(dataRangeLogModel, rangeDataEntry, beforeDimGrpLogModels, dimGrpLogModels, i);
            }
            
        }
    }

    /**
     * Writes one modify row for position i, holding the before and after display text, but only if
     * modifyVal reports a change; both lists must have an element at i.
     */
    private void handleModifyBizData(DataRangeLogModel dataRangeLogModel, DynamicObjectCollection rangeDataEntry, List<DimGrpLogModel> beforeDimGrpLogModels, List<DimGrpLogModel> dimGrpLogModels, int i) {
        DimGrpLogModel dimGrpLogModel = dimGrpLogModels.get(i);
        DimGrpLogModel beforeDimGrpLogModel = beforeDimGrpLogModels.get(i);
        if (modifyVal(beforeDimGrpLogModel, dimGrpLogModel)) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
            entryDyna.set("rangebiz_bucafunc", dataRangeLogModel.getBuCaFuncId());
            entryDyna.set("rangebiz_beforebizdata", RoleLogBaseService.getInstance().getDimDisValue(beforeDimGrpLogModel));
            entryDyna.set("rangebiz_afterbizdata", RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel));
            entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeDataEntry.add(entryDyna);
        }
    }

    /**
     * Reports whether two dimension groups at the same position differ, by comparing their values
     * keyed by getKeyStrByVal. The key already includes the dimension value and the sub-inclusion
     * flags. So a changed value shows up as one addition plus one deletion, and a matched pair is
     * flagged only through what the key leaves out, such as getAll.
     */
    private boolean modifyVal(DimGrpLogModel beforeDimGrpLogModel, DimGrpLogModel dimGrpLogModel) {
        List<DimLogModel> beforeValues = beforeDimGrpLogModel.getDimValues();
        List<DimLogModel> dimValues = dimGrpLogModel.getDimValues();
        Map<String, DimLogModel> beforeValMap = beforeValues.stream()
                .collect(Collectors.toMap(this::getKeyStrByVal, valModel -> valModel, (v1, v2) -> v2));
        Map<String, DimLogModel> afterValMap = dimValues.stream()
                .collect(Collectors.toMap(this::getKeyStrByVal, valModel -> valModel, (v1, v2) -> v2));

        // 新增的
        List<DimLogModel> newValList = Lists.newArrayListWithExpectedSize(dimValues.size());
        // 修改的
        List<DimLogModel> modifyValList = Lists.newArrayListWithExpectedSize(dimValues.size());
        // 删除的
        List<DimLogModel> delValList = Lists.newArrayListWithExpectedSize(beforeValues.size());
        // 整理变后的， 如果before没有 就说明是新增, 如果之前有， 并且当前跟之前对应上，并且涉及数据也对应上，那么说明没有修改， 如果没有对应上那么说明修改！
        for (DimLogModel dimValue : dimValues) {
            if (!beforeValMap.containsKey(getKeyStrByVal(dimValue))) {
                // 新增
                newValList.add(dimValue);
            } else {
                // 对应上了
                DimLogModel beforeDimValue = beforeValMap.get(getKeyStrByVal(dimValue));
                // A matched value with the same dimension value and the same all-flag is unchanged
                // and is skipped.
                if (HRStringUtils.equals(beforeDimValue.getDimVal(), dimValue.getDimVal()) && beforeDimValue.getAll() == dimValue.getAll()) {
                    continue;
                }
                // 涉及范围有区别
                modifyValList.add(dimValue);
            }
        }
        // 获取删除的
        for (DimLogModel dimValue : beforeValues) {
            if (!afterValMap.containsKey(getKeyStrByVal(dimValue))) {
                // 删除了
                delValList.add(dimValue);
            }
        }
        // On any difference, the before values are stored on the after group as a side effect
        // before returning true; unchanged groups are left untouched.
        if (newValList.size() > 0 || modifyValList.size() > 0 || delValList.size() > 0) {
            dimGrpLogModel.setBeforeDimValues(beforeValues);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Logs organisation-range changes per business function into the log object's "rangeorgentry"
     * collection, in the order added, modified, deleted. It returns whether that collection ends
     * up with any rows.
     */
    protected boolean handleOrgRange(DynamicObject dyn, List<DataRangeLogModel> beforeDataRangeLogModelList, List<DataRangeLogModel> dataRangeLogModelList) {
        DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangeorgentry");
        Map<Long, DataRangeLogModel> beforeDataRangeMap = beforeDataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId,  obj->obj, (v1, v2) -> v2));
        Map<Long, DataRangeLogModel> dataRangeMap = dataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId, obj->obj, (v1, v2) -> v2));
        List<DataRangeLogModel> newOrgDataRangeModelList = Lists.newArrayListWithExpectedSize(dataRangeLogModelList.size());
        List<DataRangeLogModel> modifyOrgDataRangeModelList = Lists.newArrayListWithExpectedSize(dataRangeLogModelList.size());

        for (DataRangeLogModel model : dataRangeLogModelList) {
            if (!beforeDataRangeMap.containsKey(model.getBuCaFuncId())) {
                // 新增
                newOrgDataRangeModelList.add(model);
            } else {
                // 修改
                DataRangeLogModel beforeModel = beforeDataRangeMap.get(model.getBuCaFuncId());
                // Each org is reduced to "orgId#containsSub", so a change in whether sub-orgs are
                // included counts as a change even for the same org.
                List<String> beforeOrgIds = beforeModel.getOrgRangeList().stream().map(orgModel -> orgModel.getOrgId() + "#" + orgModel.getContainsSub()).collect(Collectors.toList());
                List<String> orgIds = model.getOrgRangeList().stream().map(orgModel -> orgModel.getOrgId() + "#" + orgModel.getContainsSub()).collect(Collectors.toList());
                // Mutual containsAll compares the two lists as sets, ignoring order and
                // duplicates. For example, [1#true, 2#false] and [2#false, 1#true] are equal,
                // while [1#true] against [1#false] is an update.
                boolean orgUpdate = !orgIds.containsAll(beforeOrgIds) || !beforeOrgIds.containsAll(orgIds);
                if (orgUpdate) {
                    // The old org list is kept on the after model so the modify row can show both
                    // sides.
                    model.setBeforeOrgRangeList(beforeModel.getOrgRangeList());
                    modifyOrgDataRangeModelList.add(model);
                }
            }
        }

        for (DataRangeLogModel model : newOrgDataRangeModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", model.getBuCaFuncId());
            entryDyna.set("rangeorg_beforeorgs", "");
            List<OrgModel> orgRangeList = model.getOrgRangeList();
            // An empty or null org list leaves the after-orgs field unset instead of writing text
            // for it.
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                entryDyna.set("rangeorg_afterorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getAddStr());
            rangeDataEntry.add(entryDyna);
        }

        for (DataRangeLogModel model : modifyOrgDataRangeModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", model.getBuCaFuncId());
            List<OrgModel> beforeOrgRangeList = model.getBeforeOrgRangeList();
            // Either side of a modify row is written only when that side's org list is non-empty,
            // so a range cleared to nothing shows no after text.
            if (CollectionUtils.isNotEmpty(beforeOrgRangeList)) {
                entryDyna.set("rangeorg_beforeorgs", RoleLogBaseService.getInstance().getOrgStr(beforeOrgRangeList));
            }
            List<OrgModel> orgRangeList = model.getOrgRangeList();
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                entryDyna.set("rangeorg_afterorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeDataEntry.add(entryDyna);
        }

        // 删除数据
        List<DataRangeLogModel> deleteDataRangeModelList = Lists.newArrayListWithExpectedSize(beforeDataRangeLogModelList.size());
        // Business functions present only before the change become delete rows, with their old
        // orgs in the before column.
        for (DataRangeLogModel model : beforeDataRangeLogModelList) {
            if (!dataRangeMap.containsKey(model.getBuCaFuncId())) {
                deleteDataRangeModelList.add(model);
            }
        }
        // 删除数据
        for (DataRangeLogModel model : deleteDataRangeModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", model.getBuCaFuncId());
            List<OrgModel> orgRangeList = model.getOrgRangeList();
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                entryDyna.set("rangeorg_beforeorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_afterorgs", "");
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getDelStr());
            rangeDataEntry.add(entryDyna);
        }

        return rangeDataEntry.size() > 0;
    }
    /**
     * Identity of a dimension value within a group: dimension, structure project, value and both
     * sub-inclusion flags joined by "#". A difference in any of them makes a different entry.
     */
    private String getKeyStrByVal(DimLogModel val) {
        return val.getDimId() + "#" + val.getStructProject() + "#" + val.getDimVal() + "#" + val.getContainsSub() + "#" + val.getAdminContainsSub();
    }

    /**
     * Field permission identity is app, entity and field number; the edit and view flags are left
     * out so that they can be compared as changes.
     */
    protected String getKeyFieldPerm(FieldPermLogModel fieldPermLogModel) {
        return fieldPermLogModel.getAppId() + "#" + fieldPermLogModel.getEntityNum() + "#" + fieldPermLogModel.getFieldNumber();
    }

    /**
     * Basic-data rule identity leaves out the rule id, so a different rule on the same field is
     * treated as a modification.
     */
    protected String getKeyByBdDataRule(BDDataRuleModel bdDataRuleModel) {
        return bdDataRuleModel.getAppId() + "#" + bdDataRuleModel.getEntityNum() + "#" + bdDataRuleModel.getFieldNumber();
    }

    /**
     * Data rule identity uses the permission item id in place of a field number, and also leaves
     * out the rule id so that a rule swap is read as a modification.
     */
    protected String getKeyByDataRule(DataRuleModel dataRuleModel) {
        return dataRuleModel.getAppId() + "#" + dataRuleModel.getEntityNum() + "#" + dataRuleModel.getPermItemId();
    }

}
