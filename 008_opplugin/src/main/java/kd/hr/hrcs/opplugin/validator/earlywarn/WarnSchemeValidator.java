/*
 * Rejects a save of a warning scheme whose monitoring period ends before it starts. Each entity's
 * dates are checked by WarnValidateService, and any message it returns becomes an error on that
 * entity.
 */
package kd.hr.hrcs.opplugin.validator.earlywarn;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 预警校验器
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeValidator extends AbstractValidator {

   @Override
   public void validate() {
      String operation = this.getOperateKey();
      // saveOp is true for any operation other than save, so those operations return without any
      // check.
      boolean saveOp = !HRStringUtils.equals(operation, "save");
      if (saveOp) {
         return;
      }
      // Every data entity in the batch is checked.
      for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
         String errMessage = WarnValidateService.getInstance().validatePeriodField(extendedDataEntity);
         if (HRStringUtils.isNotEmpty(errMessage)) {
            this.addErrorMessage(extendedDataEntity, errMessage);
         }
      }

   }
}
