/*
 * Keeps a scheme's advanced-condition calculated field in step with saving and deleting the
 * scheme. Inside the operation transaction, after the base class step, "save" reads a JSON
 * calculated field passed in through the operation options and hands it to WarnCalcFieldService
 * under the scheme id. "delete" asks the same service to remove that scheme's field. Any other
 * operation key adds nothing beyond the base step.
 */
package kd.hr.hrcs.opplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeAdConditionConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * hr-hrcs-opplugin
 * 预警方案-条件配置-条件设置-高级条件及其方案关系op
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeAdConditionOp extends HRDataBaseOp implements WarnSchemeAdConditionConstants {

    private static final Log LOG = LogFactory.getLog(WarnSchemeAdConditionOp.class);

    /**
     * Only the inherited validators are registered here, and none of this class's own.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        try {
            super.onAddValidators(e);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Exceptions, including one from an empty data entity array, are logged and rethrown
        // to the caller.
        try {
            super.beginOperationTransaction(args);
            // The base step has already run at this point, and keys are matched exactly, so "Save"
            // would fall to the default branch.
            switch (args.getOperationKey()) {
                case "save":
                    //保存计算字段内容
                    saveAdConditionCalField(args);
                    break;
                case "delete":
                    //删除计算字段内容
                    deleteAdConditionCalField(args);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
            throw exception instanceof RuntimeException ? (RuntimeException) exception : new RuntimeException(exception);
        }
    }

    /**
     * 保存时保存对应方案的计算字段
     */
    private void saveAdConditionCalField(BeginOperationTransactionArgs args) {
        // A missing option yields an empty string and leaves the list empty, so the service is
        // still called for the scheme, with an empty list, rather than skipped.
        String adConditionCalFieldStr = getOption().getVariableValue("OP_AD_CONDITION_CAL_FIELD_KEY", "");
        List<WarnCalFieldBo> calculatedFields = Lists.newArrayListWithExpectedSize(1);
        if (HRStringUtils.isNotEmpty(adConditionCalFieldStr)) {
            // The option holds a single JSON object, so at most one calculated field is saved per
            // call.
            WarnCalFieldBo warnCalFieldBo = JSONObject.parseObject(adConditionCalFieldStr, WarnCalFieldBo.class);
            calculatedFields.add(warnCalFieldBo);
        }
        // Only the first data entity is read; with two schemes in one operation, only the first
        // scheme's id reaches the service.
        DynamicObject schemeDy = args.getDataEntities()[0];
        WarnCalcFieldService.getInstance().saveCalFieldForSchemeHighCondition(schemeDy.getLong("id"), calculatedFields);
    }

    /**
     * 删除方案的计算字段
     */
    private void deleteAdConditionCalField(BeginOperationTransactionArgs args) {
        // Removal needs no option value and is keyed only by the first entity's id.
        DynamicObject schemeDy = args.getDataEntities()[0];
        WarnCalcFieldService.getInstance().deleteSchemeAdConditionCalField(schemeDy.getLong("id"));
    }
}
