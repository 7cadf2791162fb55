// Stand-in for the HR base platform (kd.hr.hbp): opens the data preview of an analysis object.
// The preview page (hbp_datapreview) gets the query context and its columns as custom parameters.
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public class DataPreviewService {

    public static final String PREVIEW_FORM = "hbp_datapreview";

    private DataPreviewService() {
    }

    public static FormShowParameter getDataPreviewShowParameter(HRComplexObjContext context, List<Map<String, String>> fields) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PREVIEW_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("context", context == null ? null : SerializationUtils.toJsonString(context));
        parameter.setCustomParam("fields", SerializationUtils.toJsonString(fields));
        return parameter;
    }
}
