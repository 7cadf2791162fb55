/*
 * Lazily created singleton that checks a warning scheme's start and end dates and returns a
 * localized error message, or null when the period is acceptable.
 */
package kd.hr.hrcs.opplugin.validator.earlywarn;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class WarnValidateService {

   private WarnValidateService() {
   }

   /**
    * Volatile so the double-checked locking in getInstance never hands another thread a partly
    * built instance.
    */
   private static volatile WarnValidateService service = null;

   public static  WarnValidateService getInstance() {
      if (service == null) {
         synchronized(WarnValidateService.class) {
            if (service == null) {
               service = new WarnValidateService();
            }
         }
      }
      return service;
   }

   public String validatePeriodField(ExtendedDataEntity extendedDataEntity) {
      if (extendedDataEntity == null) {
         return null;
      }
      Date startDate = (Date) extendedDataEntity.getValue("startdate");
      Date endDate = (Date) extendedDataEntity.getValue("enddate");
      // A missing date skips the check and equal dates pass. An end on the 9th against a start on
      // the 10th falls through to the message, which shows both dates truncated to the day, end
      // date first.
      if (startDate == null || endDate == null || endDate.getTime() >= startDate.getTime()) {
         return null;
      }
      return String.format(ResManager.loadKDString("监控周期结束日期(%1$s)不能小于开始日期(%2$s)。",
            "WarnValidateService_1",
            "hrmp-hrcs-warn-opplugin"),
            HRDateTimeUtils.getTrancateDateFromDate(endDate), HRDateTimeUtils.getTrancateDateFromDate(startDate));
   }

}
