/*
 * Works out a dynamic-permission person type code from the base-data entity that a bill field
 * points to, following at most one level of nesting. getFiledPersonType splits the key on dots. It
 * passes the last segment, together with the entity that owns it, to getFiledPersonTypeSingle.
 * That method maps bos_user to "1" and hrpi_depempf7query to "4", and returns null with a warning
 * otherwise.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;

/**
 * 人员数据源的服务类
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPersonService {

    private static final Log LOGGER = LogFactory.getLog(DynaPersonService.class);

    /**
     * 根据发布实体以及发布实体人员取值属性获取具体的人员类型的对应值
     */
    public static String getFiledPersonType(String billEntityType,String propKey) {
        // Example: "a.b" first finds the entity that field a refers to in the bill, then types
        // field b inside that entity. A key with three or more segments returns null.
        String[] propKeyArr = propKey.split("\\.");
        if (propKeyArr.length==1) {
            return getFiledPersonTypeSingle(billEntityType,propKey);
        }else if (propKeyArr.length==2){
            String firstPropEntityType = EntityPropParser.getBaseEntityId(billEntityType, propKeyArr[0]);
            return getFiledPersonTypeSingle(firstPropEntityType,propKeyArr[1]);
        } else {
            LOGGER.warn("DynaPermMsgConsumer getFiledPersonType propkey layer number is not right,return null,billEntityType:{},propKey:{}",billEntityType,propKey);
        }
        return null;
    }

    /**
     * Any entity type other than the two recognised ones, including one that does not resolve,
     * ends at the warning and returns null.
     */
    private static String getFiledPersonTypeSingle(String billEntityType,String propKey) {
        String propEntityType = EntityPropParser.getBaseEntityId(billEntityType, propKey);
        if (HRStringUtils.equals(propEntityType,"bos_user")) {
            // 人员类型为人员（userId)
            return "1";
        }
        if (HRStringUtils.equals(propEntityType,"hrpi_depempf7query")) {
            // 人员类型为任职经历
            return "4";
        }
        LOGGER.warn("DynaPermMsgConsumer getFiledPersonTypeSingle propkey entitytype is not right,return null,billEntityType:{},propKey:{}",billEntityType,propKey);
        return null;
    }
}
