/*
 * Adjusts the list of dynamic permission parameter configurations: it fixes the row order, hides
 * the "setapply" operation-column entry on rows flagged as linked parameters, and opens the
 * parameter application view after a successful "setapply" or "checkappplylist" operation.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.perm.dyna.RuleParamApplyServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 动态权限参数配置列表插件
 */
@ExcludeFromJacocoGeneratedReport
public class RuleParamConfListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Enabled rows come first, then rows by number, and rows with the same number show the
        // newest first.
        e.setOrderBy("enable desc, number, createtime desc");
    }

    /**
     * 配置关联参数 不允许操作 参数应用
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        // Only cells of the operation column are changed; every other cell keeps its packaged
        // value.
        if (evt.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = evt.getRowData();
            boolean isRelateParam = rowData.getBoolean("isrelatparam");
            // For an operation column, the format value is the list of operation items drawn in
            // that row's cell. Hiding an item affects this row only.
            List<OperationColItem> operationColItems = (List<OperationColItem>) evt.getFormatValue();
            for (OperationColItem item : operationColItems) {
                if (HRStringUtils.equals(item.getOperationKey(), "setapply") && isRelateParam) {
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * 操作成功后，打开第一条成功数据的参数应用详情或参数应用列表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        // 查看参数应用逻辑
        if (HRStringUtils.equals("setapply", operateKey) && operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (CollectionUtils.isNotEmpty(successPkIds)) {
                // Only the first successful primary key is used, even when several rows succeeded.
                // The key is cast to Long, so the list must hold Long ids.
                Long ruleParamConfId = (Long) successPkIds.get(0);
                RuleParamApplyServiceHelper.showApplyDetail(ruleParamConfId, this.getView());
            }
        } else if (HRStringUtils.equals("checkappplylist", operateKey) && operationResult.isSuccess()) {
            // 查看参数应用列表的逻辑：打开页面
            RuleParamApplyServiceHelper.showApplyList(this.getView());
        }
    }
}
