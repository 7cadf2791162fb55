/*
 * Opens the "hrcs_warncomcdcalconfig" form as a modal dialog, either to add a calculated field or
 * to edit one, and passes all its data as custom parameters. Both entry points turn the query
 * fields into plain maps with buildCalFieldPageFieldByQueryFieldBos and send them as JSON under
 * "fields". setCommonParameter attaches the close callback and any existing calculated fields.
 * Every exception is logged and swallowed, so the caller is not told when the dialog fails to
 * open.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

@ExcludeFromJacocoGeneratedReport
public class WarnSceneComCdCalFieldPageUtil implements WarnCalFieldConstants, WarnSceneComConditionConstants {

    private static final Log LOG = LogFactory.getLog(WarnSceneComCdCalFieldPageUtil.class);

    public static void showFormForAddNewForAnObj(IFormView view, String rowIndex, List<WarnQueryFieldBo> queryFieldBos, List<WarnCalFieldBo> calFields,
        Set<String> hideFields,
        CloseCallBack closeCallBack) {
        try{
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrcs_warncomcdcalconfig");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("", rowIndex);
            parameter.setCustomParam("hideFields", hideFields);
            parameter.setCustomParam("fields", SerializationUtils.toJsonString(buildCalFieldPageFieldByQueryFieldBos(queryFieldBos)));
            setCommonParameter(parameter, calFields, closeCallBack);
            view.showForm(parameter);
        }catch (Exception exception){
            // The exception goes only to the log; the caller continues as if nothing happened.
            LOG.error("error:", exception);
        }
    }

    public static void showFormForEditForAnObj(IFormView view, WarnCalFieldBo currentExpField, List<WarnQueryFieldBo> queryFieldBos,
        List<WarnCalFieldBo> calFields,
        Set<String> hideFields,
        CloseCallBack closeCallBack) {
        try{
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrcs_warncomcdcalconfig");
            // The dialog opens in the same status as the calling form.
            parameter.setStatus(view.getFormShowParameter().getStatus());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("hideFields", hideFields);
            parameter.setCustomParam("currentCalField", SerializationUtils.toJsonString(currentExpField));
            parameter.setCustomParam("fields", SerializationUtils.toJsonString(buildCalFieldPageFieldByQueryFieldBos(queryFieldBos)));
            // 当前状态，默认为当前界面状态
            OperationStatus status = view.getFormShowParameter().getStatus();
            String statusParam = status.toString();
            // 如果是预置的，则以查看方式打开
            if (status == OperationStatus.EDIT && (Boolean)view.getModel().getValue("issyspreset")) {
                statusParam = OperationStatus.VIEW.toString();
                parameter.setStatus(OperationStatus.VIEW);
            }
            parameter.setCustomParam("status", statusParam);
            setCommonParameter(parameter, calFields, closeCallBack);
            view.showForm(parameter);
        }catch (Exception exception){
            LOG.error("error:", exception);
        }
    }

    private static void setCommonParameter(FormShowParameter parameter, List<WarnCalFieldBo> expField, CloseCallBack closeCallBack) {
        // With a null callback, no close callback is set on the parameter.
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }

        // A null or empty list leaves out "calFields" entirely.
        if (expField != null && !expField.isEmpty()) {
            parameter.setCustomParam("calFields", SerializationUtils.toJsonString(expField));
        }
    }

    /**
     * Each map has fieldNumber, fieldName, valueType and isSelected = true. Base-data fields also
     * get baseDataNum, and combo fields get enumEntityNum. A null input gives an empty list.
     */
    public static List<Map<String, Object>> buildCalFieldPageFieldByQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos) {
        if (queryFieldBos == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Map<String, Object>> fieldList = Lists.newArrayListWithExpectedSize(queryFieldBos.size());

        queryFieldBos.forEach(field -> {
            Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
            fieldMap.put("fieldNumber", field.getFieldAlias());
            fieldMap.put("fieldName", field.getFieldName());
            fieldMap.put("valueType", field.getValueType());
            //基础资料分类才会有基础资料编码
            if (AnalyseObjectUtil.isBaseDataType(field.getComplexType())) {
                fieldMap.put("baseDataNum", field.getBaseDataNum());
                //基础资料的id字段不加入列表
                if (field.getFieldAlias().endsWith(".id")) {
                    return;
                }
            }
            //下拉框类型需要设置枚举所在的实体编码，优先取基础资料编码
            if (HRStringUtils.equals(field.getControlType(), FieldControlType.COMBO.getValue()) || HRStringUtils.equals(field.getControlType(), FieldControlType.MUL_COMBO.getValue())) {
                // Single and multiple combo fields take the base-data number as their enum entity,
                // and fall back to the entity number when that is empty.
                if (HRStringUtils.isNotEmpty(field.getBaseDataNum())) {
                    fieldMap.put("enumEntityNum", field.getBaseDataNum());
                } else {
                    fieldMap.put("enumEntityNum", field.getEntityNumber());
                }
            }
            fieldMap.put("isSelected", true);
            fieldList.add(fieldMap);
        });
        return fieldList;
    }



}
