/*
 * Reads API deployment and event data-source configuration and describes the fields of a query
 * entity. getAPIFields and getAPIFieldByPatch load hrcs_apideploy rows with their field entries,
 * and queryFiledByEntity picks one entry by its queryfield11 value. getAllFieldType flattens a
 * QueryEntityType into a field-key to type-name map, recursing into base-data properties.
 * getJoinEntityList and getFieldEntity match a field key to a joined entity by prefix. The
 * remaining methods query hrcs_dynapublisherds and hrcs_msgpublisher for enabled published events
 * and the entity types configured for them.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRDynaPermConst;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 取数类型标准数据工具
 */
@ExcludeFromJacocoGeneratedReport
public class PublishEventDataSourceHelper implements HRDynaPermConst {

    /**
     * A single static helper shared by queryOne and getEntityByPublishEvent.
     */
    private static HRBaseServiceHelper HRCS_DYNAPUBLISHERDS = new HRBaseServiceHelper("hrcs_dynapublisherds");

    public static DynamicObjectCollection getAPIFields(Long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject[] dy = helper.query("id,entryfield1,entryfield1.queryfield11,entryfield1.queryfieldentity1,entryfield1.apifieldkey1,entryfield1.apifieldname1,entryfield1.enablefield1,entryfield1.isparam1,entryfield1.fieldmainentity"
                , new QFilter[]{qFilter});
        // Returns null rather than an empty collection, so callers must check; queryFiledByEntity
        // already accepts null.
        if (dy.length == 0) {
            return null;
        }
        // Only the first row's field entries are returned.
        return (DynamicObjectCollection) dy[0].get("entryfield1");
    }


    public static DynamicObject getAPIDepoly(Object id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        return helper.queryOne(id);
    }

    /**
     * 获取所有字段和类型
     *
     * @param queryEntityTpe
     * @return
     */
    public static Map<String, String> getAllFieldType(QueryEntityType queryEntityTpe) {
        Map<String, IDataEntityProperty> allFields = queryEntityTpe.getAllFields();
        Map<String, String> map = new HashMap<>(allFields.size());
        // A base-data field is not stored under its own key; setAllFieldType replaces it with
        // dotted keys for its sub-properties.
        allFields.forEach((fieldKey, dataEntityProperty) -> {
            setAllFieldType(map, fieldKey, dataEntityProperty);
        });
        return map;
    }

    /**
     * @param queryField
     * @param joinEntityList
     * @return java.lang.String
     * @description 通过字段key匹配实体
     */
    public static String getFieldEntity(String queryField, List<String> joinEntityList) {
        String entity = "";
        for (String joinEntity : joinEntityList) {
            // The first prefix match in list order wins, and "" means no match. With ["hr",
            // "hrpi_person"], the key "hrpi_person.name" matches "hr".
            if (queryField.startsWith(joinEntity)) {
                entity = joinEntity;
                break;
            }
        }
        return entity;
    }

    /**
     * @param queryEntityTpe
     * @return java.util.List<java.lang.String>
     * @description 获取字段Key所有实体
     */
    public static List<String> getJoinEntityList(QueryEntityType queryEntityTpe) {
        List<JoinEntity> joinEntityList = queryEntityTpe.getJoinEntitys();
        List<String> entityList = new ArrayList<>(joinEntityList.size());
        for (JoinEntity joinEntity : joinEntityList) {
            entityList.add(joinEntity.getEntityName());
        }
        return entityList;
    }

    /**
     * @param fieldCols
     * @param alias
     * @return kd.bos.dataentity.entity.DynamicObject
     * @description 通过别名获取字段
     */
    public static DynamicObject queryFiledByEntity(DynamicObjectCollection fieldCols, String alias) {
        DynamicObject dy = null;
        if (fieldCols != null) {
            for (DynamicObject fieldDy : fieldCols) {
                // Returns the first entry whose queryfield11 equals alias, or null when none
                // matches or fieldCols is null.
                if (StringUtils.equals(alias, fieldDy.getString("queryfield11"))) {
                    dy = fieldDy;
                    break;
                }
            }
        }
        return dy;
    }

    /**
     * 设置字段类型
     *
     * @param map
     * @param fieldKey
     * @param dataEntityProperty
     * @return void
     */
    private static void setAllFieldType(Map<String, String> map, String fieldKey,
                                        IDataEntityProperty dataEntityProperty) {
        // For a base-data field such as "org" whose type has a String "number" and a base-data
        // "parent" with "name", the result holds "org.number" and "org.parent.name". Entry
        // properties and multilanguagetext are skipped. Values are class names from
        // getPropertyType().getName().
        if (dataEntityProperty instanceof BasedataProp) {
            IDataEntityType dataEntityType = ((BasedataProp) dataEntityProperty).getComplexType();
            DataEntityPropertyCollection propertyColl = dataEntityType.getProperties();
            for (IDataEntityProperty property : propertyColl) {
                if (property instanceof EntryProp || property.getName().equals("multilanguagetext")) {
                    continue;
                }
                if (property instanceof BasedataProp) {
                    String propertyName = property.getName();
                    setAllFieldType(map, fieldKey + "." + propertyName, property);
                } else {
                    String fieldType = property.getPropertyType().getName();
                    String propertyName = property.getName();
                    map.put(fieldKey + "." + propertyName, fieldType);
                }
            }
        } else {
            String fieldType = dataEntityProperty.getPropertyType().getName();
            map.put(fieldKey, fieldType);
        }
    }

    public static DynamicObject queryOne(Object pkValue) {
        return HRCS_DYNAPUBLISHERDS.queryOne(pkValue);
    }

    /**
     * 获取配置中对应的取数实体
     *
     * @param publishEventIds
     */
    public static List<Object> getEntityByPublishEvent(List<Object> publishEventIds) {
        // Selects data sources with sourceclassify "1" whose multi-select msgpublishers holds any
        // given id. One entitytype key is returned per row, so two sources on the same entity give
        // duplicates.
        DynamicObject[] msgpublishers = HRCS_DYNAPUBLISHERDS.query("entitytype", new QFilter[]{
                new QFilter("msgpublishers.fbasedataid.id",
                        "in", publishEventIds),
                new QFilter("sourceclassify", "=", "1")
        });
        return Arrays.stream(msgpublishers).map(msgPublisher -> msgPublisher.getDynamicObject("entitytype").getPkValue()).collect(Collectors.toList());
    }

    /**
     * 获取可用的配置实体
     *
     * @return
     */
    public static ArrayList<Object> queryPublishEvent() {
        HRBaseServiceHelper publishEv = new HRBaseServiceHelper("hrcs_msgpublisher");
        // Only publishers with pubstatus "P" are read; enable is checked below.
        DynamicObject[] query = publishEv.query("subbusfield,enable,pubstatus", new QFilter[]{new QFilter("pubstatus", "=", "P")});
        ArrayList<Object> result = Lists.newArrayListWithCapacity(16);
        for (DynamicObject dynamicObject : query) {
            DynamicObjectCollection subbusField = dynamicObject.getDynamicObjectCollection("subbusfield");
            List<Object> fbasedataid = subbusField.stream().map(subBus -> subBus.get("fbasedataid.id")).collect(Collectors.toList());
            String enable = dynamicObject.getString("enable");
            // Because && binds tighter than ||, a publisher is added when enable is "1" and its
            // subbusfield either contains BASE_SERVICE or is empty. An enabled publisher whose
            // subbusfield lists only other services is excluded.
            if (fbasedataid.contains(BASE_SERVICE) && HRStringUtils.equals("1", enable) || fbasedataid.size() == 0 && HRStringUtils.equals("1", enable)) {
                result.add(dynamicObject.getPkValue());
            }
        }
        return result;
    }

    /**
     * Unlike getAPIFields, this returns every matched row, including output entries, and returns
     * null when none match.
     */
    public static DynamicObject[] getAPIFieldByPatch(List<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dy = helper.query("id,entryfield1,entryfield1.queryfield11,entryfield1.queryfieldentity1,entryfield1.apifieldkey1,entryfield1.apifieldname1,entryfield1.enablefield1,entryfield1.isparam1,entryfield1.fieldmainentity,outputentryentity,outputentryentity.outputfieldkey,outputentryentity.outputfieldname,outputentryentity.outputfieldtype"
                , new QFilter[]{qFilter});
        if (dy.length == 0) {
            return null;
        }
        DynamicObjectCollection cols = (DynamicObjectCollection) dy[0].get("entryfield1");
        return dy;
    }

}
