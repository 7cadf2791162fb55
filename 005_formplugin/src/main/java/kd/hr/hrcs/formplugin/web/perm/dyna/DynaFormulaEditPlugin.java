/*
 * Shows a formula editor whose tree of selectable data-source fields and single result item are
 * built from custom parameters passed by the opening view. The tree comes from one of two source
 * lists, chosen by the "newCancel" flag: with "1" it uses every subscribed publish-event source,
 * otherwise the sources of the "msgpublisher" event. The result item is the rule parameter named
 * by "ruleParamId", and afterBindData writes its id back into the model. The page id and any error
 * message go into the parent view's page cache so the parent can reach this editor. Save and
 * change-confirm are cancelled while the formula is empty or fails to parse.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.formula.FormulaSettingEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRDynaPermConst;

@ExcludeFromJacocoGeneratedReport
public class DynaFormulaEditPlugin extends FormulaSettingEdit implements HRDynaPermConst {
    private static final Log LOGGER = LogFactory.getLog(DynaFormulaEditPlugin.class);

    /**
     * Any exception thrown while building the tree, including a missing or non-Long "msgpublisher"
     * parameter failing the cast, is logged and answered with Optional.empty() instead of being
     * rethrown.
     */
    @Override
    protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {

        try {
            String newCancel = (String) this.getView().getFormShowParameter().getCustomParam("newCancel");
            if (HRStringUtils.equals("1", newCancel)) {
                ArrayList<DynamicObject> publishEvenSourceList = DynaDataSourceServiceHelper.getAllSubMsgPublishEventDataSource();
                // In the cancel mode the business-entity flag passed to the helper is always
                // false, whatever the sources are classified as.
                List<TreeNodeItem> nodes = DynaDataSourceServiceHelper.getTreeNodeItemList(publishEvenSourceList, false);
                LOGGER.info("getTreeNodeItemList cacel={}", nodes);
                return Optional.of(nodes);
            }
            Object publishEventId = this.getView().getFormShowParameter().getCustomParam("msgpublisher");
            ArrayList<DynamicObject> publishEvenSourceList = DynaDataSourceServiceHelper.getPublishEvenSourceList((Long)publishEventId);
            // hasBusinessEntity is true when at least one source has sourceclassify "1". For
            // example, sources classified "2", "1", "2" give true, and an empty list gives false.
            boolean hasBusinessEntity = false;
            for (DynamicObject dynamicObject : publishEvenSourceList) {
                String sourceType = dynamicObject.getString("sourceclassify");
                if (HRStringUtils.equals(sourceType, "1")) {
                    hasBusinessEntity = true;
                }
            }
            List<TreeNodeItem> nodes = DynaDataSourceServiceHelper.getTreeNodeItemList(publishEvenSourceList,hasBusinessEntity);
            LOGGER.info("getTreeNodeItemList={}", nodes);
            return Optional.of(nodes);
        } catch (Exception exception) {
            LOGGER.error("getTreeNodeItemList error", exception);
            return Optional.empty();
        }
    }

    @Override
    protected Optional<List<ResultItem>> getResultItemList() {
        List<ResultItem> nodes = Lists.newArrayListWithExpectedSize(16);

        Long ruleParamId = (Long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
        // For ruleParamId 1024 this gives "id1024". afterBindData builds the same string for
        // "resultitem", so both places must use the same format.
        String nodeId = "id" + ruleParamId.toString();

        DynamicObject dynamicObject = DynaDataSourceServiceHelper.queryOne(ruleParamId);

        String ruleParamDataType = dynamicObject.getString("datatype");
        ResultItem resultItem = new ResultItem();
        resultItem.setId(nodeId);
        resultItem.setItemCategory("formulaResultItemCategory");
        resultItem.setName(ResManager.loadKDString("%s", "DynaFormulaEditPlugin_0", "hrmp-hrcs-formplugin", new Object[]{dynamicObject.getLocaleString("name").getLocaleValue()}));
        resultItem.setUniqueCode(nodeId);
        nodes.add(resultItem);
        // "bd" and "org" map to BASE, "enum" to TEXT and "boolean" to BOOLEAN. Any other datatype
        // leaves the item's data type unset.
        if (HRStringUtils.equals("bd", ruleParamDataType) || HRStringUtils.equals("org", ruleParamDataType)) {
            resultItem.setDataType(DataTypeEnum.BASE);
        } else if (HRStringUtils.equals("enum", ruleParamDataType)) {
            resultItem.setDataType(DataTypeEnum.TEXT);
        } else if (HRStringUtils.equals("boolean", ruleParamDataType)) {
            resultItem.setDataType(DataTypeEnum.BOOLEAN);
        }

        return Optional.of(nodes);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String pageId = getView().getPageId();
        // The cache key depends on the mode, so the parent can hold the page ids of a normal
        // editor and a cancel editor side by side without one overwriting the other.
        String newCancel = (String) this.getView().getFormShowParameter().getCustomParam("newCancel");
        if (HRStringUtils.equals("1", newCancel)) {
            this.getView().getParentView().getPageCache().put("formulaPageId_cancel", pageId);
        } else {
            this.getView().getParentView().getPageCache().put("formulaPageId", pageId);
        }
        // New formulas get defaults: the root org as creating org, control strategy "5" and the
        // current time for "bsed".
        this.setModelVal("createorg", (Object)DynaDataSourceServiceHelper.getOrgRootId());
        this.setModelVal("ctrlstrategy", "5");
        this.setModelVal("bsed", new Date());
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Long ruleParamId = (Long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
        this.getModel().setValue("resultitem", (Object) ("id" + ruleParamId.toString()));
        // The formula name is copied from its number rather than entered separately.
        this.getModel().setValue("name", this.getModelVal("number"));
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        // The unboxed comparison skips the history operation for an unsaved record, whose primary
        // key is null or 0. Only an existing formula triggers "insertdata_his".
        if (pkValue != null && pkValue != 0) {
            this.getView().invokeOperation("insertdata_his");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Because of short-circuiting, the parse check runs only when the refreshed formula is not
        // empty. Either an empty formula or a failed parse cancels the save.
        if ((HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("confirmchangenoaudit", operateKey))
                && (refreshCacheAndCheckFormulaIsEmpty() || (!this.checkAndParseExpBeforeSave()))){
            args.setCancel(true);
        }
    }
    @Override
    protected void showErrorMsg(String errorMsg) {
        super.showErrorMsg(errorMsg);
        // Each error also replaces the previous "formulaErrorMsg" in the parent's cache, so the
        // parent only sees the latest message.
        this.getView().getParentView().getPageCache().put("formulaErrorMsg",errorMsg);
    }


}
