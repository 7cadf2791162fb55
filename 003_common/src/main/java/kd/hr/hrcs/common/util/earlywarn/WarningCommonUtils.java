/*
 * Static checks: whether the current ISV id equals a fixed literal, and whether an identifier uses
 * only letters, digits and underscores, or only lowercase letters, digits and underscores.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.util.regex.Pattern;

import kd.bos.entity.ISVInfo;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class WarningCommonUtils {


    /**
     * 判断当前ISV是否为kingdee
     */
    public static boolean validateNumberByISVIsKD() {
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        String isvId = isvInfo.getId();
        return HRStringUtils.equals(isvId, "kingdee");
    }

    /**
     * 命名规范校验
     *
     * @param number 唯一标识
     * @return true 符合命名规范
     */
    public static boolean validateNumber(String number) {
        // The star lets an empty string pass; a null number throws NullPointerException.
        return Pattern.matches("^[a-zA-Z0-9_]*$", number);
    }

    /**
     * 命名规范校验无大写字母
     *
     * @param number 唯一标识
     * @return true 符合命名规范
     */
    public static boolean validateNumberNoUpper(String number) {
        return Pattern.matches("^[a-z0-9_]*$", number);
    }
}
