/*
 * Turns stored query-field records into WarnQueryFieldBo objects for early-warning queries.
 * assembleQueryFields first fetches the display names of all referenced entities in one batch
 * query. It then builds each business object along one of two branches. Virtual-entity fields take
 * their number and base-data details from the field path. Other fields get a shortened number from
 * getFieldShortNumber, and their base-data details are parsed from the alias against the entity.
 * One MainEntityTypeUtil is shared by all parsing calls in a run.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.queryfield;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.constants.earlywarn.WarnQueryFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

@ExcludeFromJacocoGeneratedReport
public class QueryFieldHelper implements WarnQueryFieldConstants {
    /**
     * Metadata entity whose number and name columns give each entity's display name.
     */
    private static final String META_NUMBER_BOS_ENTITY_OBJECT = "bos_entityobject";

    /**
     * The result keeps the input's order and size, and every element is marked as a selected
     * field. Each record must supply entitynumber, fieldalias, fieldpath and complextype, because
     * these are dereferenced or split below.
     */
    public static List<WarnQueryFieldBo> assembleQueryFields(List<DynamicObject> queryFieldList) {
        List<WarnQueryFieldBo> queryFields = Lists.newArrayListWithCapacity(queryFieldList.size());

        MainEntityTypeUtil entityTypeUtil=new MainEntityTypeUtil();
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper(META_NUMBER_BOS_ENTITY_OBJECT);
        // Distinct entity numbers let a single IN query replace one lookup per field.
        Set<String> entityNums = queryFieldList.stream().map(dy -> dy.getString("entitynumber")).collect(Collectors.toSet());
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection(String.join(",","name","number"),
                new QFilter[]{new QFilter("number", "in", entityNums)});
        // Collectors.toMap throws on a repeated key, so entity numbers are expected to be unique
        // in the queried rows.
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("name")));

        for (DynamicObject queryFieldDy : queryFieldList) {
            WarnQueryFieldBo queryField = new WarnQueryFieldBo();
            queryField.setId(queryFieldDy.getString("id"));
            // 表单标识
            String entityNumber = queryFieldDy.getString("entitynumber");
            queryField.setEntityNumber(entityNumber);
            String fieldAlias = queryFieldDy.getString("fieldalias");
            if (!queryField.isVirtualEntityField()) {
                // 实体名称
                String nameSuffix="";
                // The suffix runs from the Greek delta up to the first dot. For example, alias
                // "orgδ2.name" gives suffix "δ2", so the entity name becomes the looked-up name
                // followed by "δ2".
                if(fieldAlias.contains("δ")){
                    nameSuffix = fieldAlias.substring(fieldAlias.indexOf('δ'), fieldAlias.indexOf('.'));
                }
                String entityName = entityNumMap.get(entityNumber);
                entityName += nameSuffix;
                queryField.setEntityName(entityName);
            }

            // 字段名称
            OrmLocaleValue fieldName = (OrmLocaleValue) queryFieldDy.getLocaleString("fieldname");
            queryField.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryField.setFieldAlias(fieldAlias);
            queryField.setFieldPath(queryFieldDy.getString("fieldpath"));
            String complexType = queryFieldDy.getString("complextype");
            queryField.setComplexType(complexType);
            // For virtual-entity fields the alias is used unchanged as the field number, and
            // base-data details come from fieldPath rather than from the alias.
            if (queryField.isVirtualEntityField()) {
                queryField.setFieldNumber(queryField.getFieldAlias());
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {

                    // The first segment of the path serves as the entity number. For example, path
                    // "a.b.c" gives entity "a", and the full path is parsed against that entity.
                    Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(
                            queryField.getFieldPath().split("\\.")[0], queryField.getFieldPath(),entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                } else {
                    // Non-base-data virtual fields still record the first path segment as their
                    // base-data number, but no ID type is set.
                    queryField.setBaseDataNum(queryField.getFieldPath().split("\\.")[0]);
                }
            } else {
                queryField.setFieldNumber(getFieldShortNumber(entityNumber, fieldAlias, complexType));
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                    // For ordinary fields the alias is parsed against the record's own entity
                    // number to find the referenced base data and its primary key type.
                    Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias,entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                }
            }
            queryField.setValueType(queryFieldDy.getString("valuetype"));
            queryField.setControlType(queryFieldDy.getString("controltype"));
            queryField.setSelectedField(Boolean.TRUE);
            queryFields.add(queryField);
        }
        return queryFields;
    }

    /**
     * 获取字段简短编码
     *
     * @param entityNumber   表单标识
     * @param fieldAlias     字段别名
     * @param fieldComplexType   字段复合类型
     * @return 字段简短编码
     */
    private static String getFieldShortNumber(String entityNumber, String fieldAlias, String fieldComplexType){
        // Base-data aliases keep more than their last segment. For example, "a.b.c" gives "a.b.c"
        // when "a" is a base-data property of the entity, and "b.c" otherwise. A non-base-data
        // "a.b.c" gives just "c".
        if (AnalyseObjectUtil.isBaseDataType(fieldComplexType)
                && fieldAlias.contains(".")) {
            // 基础资料字段保留较长编码
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String[] aliasArr = fieldAlias.split("\\.");
            // 存在父级字段
            if(aliasArr.length > 2) {
                // With at least three segments, the third from last is the candidate parent field
                // looked up in the entity's field map.
                String parentFieldName = aliasArr[aliasArr.length - 3];
                // 判断父级字段是否为基础资料
                IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
                if(parentProp instanceof BasedataProp){
                    return aliasArr[aliasArr.length - 3] + "." + aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
                }
            }
            // Two segments, or a parent that is not a base-data property, keep only the last two
            // segments.
            return aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
        }

        // An alias without a dot is returned whole, because lastIndexOf gives -1 and the substring
        // then starts at 0.
        return fieldAlias.substring(fieldAlias.lastIndexOf(".") + 1);
    }
}
