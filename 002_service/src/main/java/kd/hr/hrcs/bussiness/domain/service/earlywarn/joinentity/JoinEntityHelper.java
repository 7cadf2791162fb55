/*
 * Turns join-entity records into WarnJoinEntityBo objects for an early-warning scene, ordered by
 * their long number. assembleJoinEntities first gathers the distinct entity numbers and reads all
 * their names from bos_entityobject in one query. It then maps each record, deriving its long
 * number, parent long number, level and display name from the record's own fields.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.joinentity;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;

/**
 * 预警场景关联实体工具类
 */
@ExcludeFromJacocoGeneratedReport
public class JoinEntityHelper {
    /**
     * Metadata entity that is queried by number for the name of each joined entity.
     */
    private static final String META_NUMBER_BOS_ENTITY_OBJECT = "bos_entityobject";

    // 组装关联实体
    public static List<WarnJoinEntityBo> assembleJoinEntities(List<DynamicObject> joinEntityList) {
        List<WarnJoinEntityBo> joinEntities = Lists.newArrayListWithCapacity(joinEntityList.size());
        // A set, so each entity number is queried once even when several records join the same
        // entity.
        Set<String> entityNums = joinEntityList.stream().map(dy -> dy.getString("entitynumber")).collect(Collectors.toSet());
        //获取实体名称
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper(META_NUMBER_BOS_ENTITY_OBJECT);
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection(String.join(",", "name","number"), new QFilter[]{new QFilter("number", "in", entityNums)});
        // Collectors.toMap throws IllegalStateException if the query returns two rows with the
        // same number.
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("name")));

        for (DynamicObject joinEntityDy : joinEntityList) {
            WarnJoinEntityBo joinEntity = new WarnJoinEntityBo();
            joinEntity.setId(joinEntityDy.getString("id"));
            joinEntity.setSource(joinEntityDy.getString("source"));
            joinEntity.setSourceId(joinEntityDy.getString("sourceid"));
            String type = joinEntityDy.getString("type");
            String longNumber=joinEntityDy.getString("longnumber");
            // A record without a stored long number gets one: type main becomes the root "0", and
            // any other type becomes a child of the root, e.g. index 3 gives "0!3".
            if (HRStringUtils.isEmpty(longNumber)){
                if(HRStringUtils.equals(type,"main")){
                    joinEntity.setLongNumber("0");
                }else{
                    int index = joinEntityDy.getInt("index");
                    joinEntity.setLongNumber("0!"+index);
                }
            }else{
            joinEntity.setLongNumber(joinEntityDy.getString("longnumber"));
            }
            longNumber=joinEntity.getLongNumber();
            // The parent is everything before the last "!", e.g. "0!1!3" has parent "0!1"; the
            // root "0" has no parent.
            if (longNumber.contains("!")){
                joinEntity.setParentLongNumber(longNumber.substring(0,longNumber.lastIndexOf("!")));
            } else{
                joinEntity.setParentLongNumber(null);
            }
        // Level is the number of "!" segments minus one, so "0" is 0, "0!3" is 1 and "0!1!3" is 2.
        if (HRStringUtils.equals(longNumber,"0")){
             joinEntity.setLevel(0);
        } else {
            String[] longNumberSp = longNumber.split("!");
            joinEntity.setLevel(longNumberSp.length - 1);
        }
            joinEntity.setEntityNumber(joinEntityDy.getString("entitynumber"));
            joinEntity.setEntityAlias(joinEntityDy.getString("entityalias"));
            joinEntity.setType(joinEntityDy.getString("type"));
            joinEntity.setCore(joinEntityDy.getBoolean("iscore"));
            String entityName = entityNumMap.get(joinEntity.getEntityNumber());
            //构造显示名称（实体名称拼接别名中δ之后的后缀）
            String[] split = joinEntity.getEntityAlias().split("δ");
            if(split.length>1){
                joinEntity.setDisplayName(entityName+split[1]);
            }else{
                joinEntity.setDisplayName(entityName);
            }
            joinEntities.add(joinEntity);
        }

        // Sorting is plain string order, so "0!10" comes before "0!2"; a parent still precedes its
        // children because a prefix sorts first.
        return joinEntities.stream()
                .sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber)).collect(Collectors.toList());
    }
}
