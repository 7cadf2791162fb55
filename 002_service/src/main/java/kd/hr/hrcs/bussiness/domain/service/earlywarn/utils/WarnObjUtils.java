/*
 * Resolves a dotted field alias against an entity's metadata to the property it names. The
 * property may sit on the main entity or inside the complex type of a basedata field.
 * parseFieldAliasGetProperty splits the alias and tries the path shapes it knows, and
 * getBaseRefProp searches a basedata property's complex type by name. When no path shape yields a
 * property, the last alias segment is looked up as a plain main-entity field.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 生成实体对象按照FIELDNUMER（基础资料.基础资料.名称）解析的类
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjUtils {
    /**
     * Example: for entity e and alias "e.a.b.c", the prefix is cut to "a.b.c". If a is a basedata
     * field of e, b must be a basedata property inside a, and c is then taken from inside b.
     * Otherwise b is looked up on e and c inside it. For "a.b" only a's complex type is searched,
     * and for "a" the main entity field a is returned.
     */
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String fieldAlias,
        MainEntityTypeUtil entityTypeUtil) {
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityNumber);
        // The entity number and the first dot are removed, so aliases with or without that prefix
        // resolve the same way.
        if (fieldAlias.startsWith(entityNumber)) {
            fieldAlias = fieldAlias.substring(fieldAlias.indexOf(".") + 1);
        }
        String[] aliasArr = fieldAlias.split("\\.");
        // 实体本身字段
        if (aliasArr.length == 1) {
            return dataEntityType.getAllFields().get(fieldAlias);
        }
        String fieldName = aliasArr[aliasArr.length - 1];
        if (aliasArr.length > 2) {
            String lastThird = aliasArr[aliasArr.length - 3];
            String lastSecond = aliasArr[aliasArr.length - 2];
            // 先看倒数第三个，是主实体字段还是关联字段子字段
            // 主实体字段 字段1.字段2.字段3 字段2.字段3
            // 关联字段子字段 字段1.字段2
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(lastThird);
            if (parentProp instanceof BasedataProp) {
                // 主实体字段，好处是如果对应字段找不到可以走后面通用接口
                Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, lastSecond, true);
                if (anyRefProp.isPresent()) {
                    IDataEntityProperty lastSecondProp = anyRefProp.get();
                    if (lastSecondProp instanceof BasedataProp) {
                        // Unlike the middle segment, the final segment need not be basedata. If
                        // either lookup fails, control falls through to the plain-field fallback
                        // at the end.
                        anyRefProp = getBaseRefProp(lastSecondProp, fieldName, false);
                        if (anyRefProp.isPresent()) {
                            return anyRefProp.get();
                        }
                    }
                }
            } else {
                IDataEntityProperty lastSecondProp = dataEntityType.getAllFields().get(lastSecond);
                // 关联实体本身属性，直接获取倒数第一个属性为自己的关联子属性
                if (lastSecondProp instanceof BasedataProp) {
                    parentProp = dataEntityType.getAllFields().get(lastSecond);
                    Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, fieldName, false);
                    if (anyRefProp.isPresent()) {
                        return anyRefProp.get();
                    }
                }
            }
        } else {
            // 为两个，直接是父子结构关联字段的子字段
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(aliasArr[0]);
            if (parentProp instanceof BasedataProp) {
                List<IDataEntityProperty> relProps = ((BasedataProp)parentProp).getComplexType().getProperties();
                String subBaseDataPropNum = aliasArr[1];
                Optional<IDataEntityProperty> anyRefProp =
                    relProps.stream().filter(relProp -> subBaseDataPropNum.equals(relProp.getName())).findAny();
                if (anyRefProp.isPresent()) {
                    return anyRefProp.get();
                }
            }
        }
        // Reached whenever a path lookup fails, this fallback ignores all parent segments and uses
        // only the last one.
        return dataEntityType.getAllFields().get(fieldName);
    }

    /** 
     * 判断此属性中额属性中是否包含refPropField
     * @param parentPop 父属性
     * @param refPropField
     * @param needBaseProp 是否是基础属性
     */
    private static Optional<IDataEntityProperty> getBaseRefProp(IDataEntityProperty parentPop, String refPropField,
        boolean needBaseProp) {
        // The cast requires a BasedataProp, and every call in this class comes after an instanceof
        // check on the property passed. findAny returns some matching property if names repeat.
        List<IDataEntityProperty> relProps = ((BasedataProp)parentPop).getComplexType().getProperties();
        return relProps.stream().filter(relProp -> {
            if (needBaseProp) {
                return refPropField.equals(relProp.getName()) && relProp instanceof BasedataProp;
            } else {
                return refPropField.equals(relProp.getName());
            }
        }).findAny();
    }
}
