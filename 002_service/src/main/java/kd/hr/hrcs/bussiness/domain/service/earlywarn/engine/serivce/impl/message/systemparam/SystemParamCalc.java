/*
 * Static helpers that turn values into the text of system parameters used in message templates.
 * They produce a data count, the system date or date-time formatted in the system time zone, and a
 * map from user id to user name read from the bos_user entity. The methods share no state and can
 * be called in any order.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @Description 消息模版支持的系统参数工具类
 */
@ExcludeFromJacocoGeneratedReport
public class SystemParamCalc {

    /**
     * 获取数据量参数的文本值，由业务侧传入数字，小于等于1时返回"1"
     *
     * @param count 数量
     * @return java.lang.String
     */
    public static String getDataCount(int count) {
        // Any count of 1 or less, including 0 and negatives, yields "1"; for example 5 gives "5"
        // and 0 gives "1".
        if (count > 1) {
            return String.valueOf(count);
        }
        return "1";
    }

    /**
     * 获取系统日期文本值
     * 格式为：yyyy-MM-dd
     *
     * @param date 日期时间
     * @return java.lang.String
     */
    public static String getSysDate(Date date) {
        // A null date falls back to the current date-time, so a null input still yields a
        // formatted date.
        if (date == null) {
            date = HRDateTimeUtils.getNowDateTime();
        }
        // Formatting is done in the system time zone given by KDDateUtils.
        return HRDateTimeUtils.format(date, "yyyy-MM-dd", KDDateUtils.getSysTimeZone());
    }

    /**
     * 获取系统日期时间文本值
     * 格式为：yyyy-MM-dd HH:mm:ss
     *
     * @param date 日期时间
     * @return java.lang.String
     */
    public static String getSysTime(Date date) {
        if (date == null) {
            date = HRDateTimeUtils.getNowDateTime();
        }
        // Same null fallback and time zone as getSysDate, with a 24-hour time part added.
        return HRDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss", KDDateUtils.getSysTimeZone());
    }

    /**
     * 根据用户id列表获取用户姓名
     *
     * @param userIdList 用户id列表
     * @return java.util.Map<java.lang.Long, java.lang.String> 用户id与姓名的对应关系
     */
    public static Map<Long, String> getSysUserName(List<Long> userIdList) {
        HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
        // One query with an "in" filter fetches all listed users at once, reading only id and
        // name.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", userIdList)};
        DynamicObject[] dynamicObjects = userServiceHelper.query("id,name", filters);
        // A null query result is returned as null, not as an empty map, so callers must check for
        // it.
        if (dynamicObjects == null) {
            return null;
        }
        // Ids with no matching user simply get no entry.
        Map<Long, String> mapUserName = Maps.newHashMapWithExpectedSize(userIdList.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            ILocaleString localeStringName = dynamicObject.getLocaleString("name");
            String name = localeStringName.getLocaleValue();
            mapUserName.put(id, name);
        }
        return mapUserName;
    }
}
