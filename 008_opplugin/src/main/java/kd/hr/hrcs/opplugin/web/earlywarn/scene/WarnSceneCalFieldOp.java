package kd.hr.hrcs.opplugin.web.earlywarn.scene;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * 预警场景-保存：存储场景的计算字段
 * The scene screen hands the save its calculated fields (option variable calculateFields): the
 * template's, carrying the template's id, and the scene's own, which are stored for the scene.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSceneCalFieldOp extends HRDataBaseOp implements WarnCalFieldConstants {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        String calFieldsStr = getOption().getVariableValue("calculateFields", "");
        // Without calculateFields, the scene's stored fields are left as they are.
        if (HRStringUtils.isEmpty(calFieldsStr)) {
            return;
        }
        String sceneId = args.getDataEntities()[0].getString("id");
        // Keeps the scene's own fields (no sourceId, or the scene's id) and drops the template's,
        // which carry the template's id. The id is compared as text.
        List<WarnCalFieldBo> calFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class).stream()
                .filter(calField -> HRStringUtils.isEmpty(calField.getSourceId()) || sceneId.equals(calField.getSourceId())).collect(Collectors.toList());
        // Only an empty source gets SOURCE_TYPE_FIELD; a source the screen sent is kept.
        calFields.stream().filter(calField -> HRStringUtils.isEmpty(calField.getSource())).forEach(calField -> calField.setSource(SOURCE_TYPE_FIELD));
        // The stored rows are loaded (none for a new scene) so that the ones removed are deleted.
        WarnCalcFieldService.getInstance().saveCalFieldsForScene(true, Long.valueOf(sceneId), calFields);
    }
}
