package kd.hr.hrcs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 面向标签中心：自定义标签赋值、查询满足条件主键的接口
 */
public class LabelDemoService {

    /**
     * 查询满足标签条件的主键
     *
     * @param labelObject 当前标签
     * @param labelValue 筛选条件值
     * @param pkIds 主实体pk
     * @return 满足条件的主键
     */
    public List<Object> findMatchPks(String mainEntityNumber, DynamicObject labelObject,
                                            DynamicObject labelValue, List<Object> pkIds) {
        // Lists of more than 10 keys are cut to the first 9, taken by subList as a view of the
        // caller's list. Lists of 10 or fewer, and null, are returned unchanged.
        if (pkIds != null && pkIds.size() > 10) {
            List<Object> list = pkIds.subList(0, 9);
            return list;
        }
        return pkIds;
    }

    /**
     * 获取各主键对应的标签值
     *
     * @param labelObject 当前标签
     * @param labelValue 筛选条件值
     * @param pkIds 主实体pk
     * @return 标签值
     */
    public Map<Object, String> getLabelValues(String mainEntityNumber, DynamicObject labelObject,
                                              DynamicObject labelValue, List<Object> pkIds) {
        Map<Object, String> labelResult = new HashMap<>(16);
        // A null pkIds throws here, because there is no null check. Each key gets the value "name"
        // followed by the key.
        for (Object pkId: pkIds) {
            labelResult.put(pkId, ("name" + pkId));
        }
        return labelResult;
    }

}
