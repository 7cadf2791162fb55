/*
 * Resolves the dotted property keys used by data rules into the entity that holds the property and
 * the basedata entity that property references, by reading field metadata. parseEntityPropFullKey
 * splits a key into owner entity and property. getBaseEntityId maps an entity plus a property to
 * the referenced basedata entity. getPropTargetEntityNumber and getPropF7EntityNumber chain these
 * lookups hop by hop, and the trim helpers strip known segments from keys. All methods are static
 * and share no state except the logger.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class EntityPropParser {

    private static final Log LOGGER = LogFactory.getLog(EntityPropParser.class);

    /**
     * Returns {ownerEntity, propertyKey}; both stay null for keys of four or more segments. One or
     * two segments belong to the parent entity, so "org.name" gives {parent, "org"}. For three
     * segments on a plain entity, "org.parent.name" moves to org's basedata entity and yields its
     * "parent" property.
     */
    public static String[] parseEntityPropFullKey(String parentEntityNumber, String propFullKey) {

        String[] result = new String[] {null, null};

        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
        // A query entity joins other entities to a main entity, so a three-segment key may start
        // either with a join entity name or with a main-entity field.
        boolean isMultiEntity = mainType instanceof QueryEntityType;

        String propEntityNumber = null;
        String propKey = null;
        String[] propKeyArr = propFullKey.split("\\.");
        if (propKeyArr.length <= 2) {
            propEntityNumber = parentEntityNumber;
            propKey = propKeyArr[0];
        } else if (propKeyArr.length == 3) {
            // 多实体，同时考虑嵌套3级和2级的场景
            if (isMultiEntity) {
                // If the first segment names a join entity, that entity owns the second segment;
                // otherwise the first segment is a field of the query's main entity.
                boolean isJoinField = isJoinEntity((QueryEntityType)mainType, propKeyArr[0]);
                if (!isJoinField) {
                    propEntityNumber = ((QueryEntityType)mainType).getEntityName();
                    propKey = propKeyArr[0];
                } else {
                    propEntityNumber = propKeyArr[0];
                    propKey = propKeyArr[1];
                }
            } else {
                propEntityNumber = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                propKey = propKeyArr[1];
            }
        } else {
            // 数量大于等于4，不处理
            return result;
        }
        result[0] = propEntityNumber;
        result[1] = propKey;
        return result;
    }

    private static boolean isJoinEntity(final QueryEntityType queryEntityType, final String entityNumber) {
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        // Matches only on the join entity's name, not on its alias.
        return joinEntitys.stream().anyMatch(tmp -> entityNumber.equals(tmp.getEntityName()));
    }

    /**
     * Two-step lookup: find the owner entity and property, then return the basedata entity the
     * property references. It returns null when parsing yields no owner or no property.
     */
    public static String getPropTargetEntityNumber(String parentEntityNumber, String propFullKey) {

        String[] parseResult = parseEntityPropFullKey(parentEntityNumber, propFullKey);
        if (HRStringUtils.isEmpty(parseResult[0]) || HRStringUtils.isEmpty(parseResult[1])) {
            return null;
        }
        return getBaseEntityId(parseResult[0], parseResult[1]);
    }

    /**
     * Returns the referenced entity for single and multi basedata properties, and null for any
     * other property type, an unknown key or empty inputs. The empty-input guard lets callers
     * chain hops where an earlier hop found nothing.
     */
    public static String getBaseEntityId(String entityNumber, String propKey) {
        if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(propKey)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if (property == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp)property;
            return bdProp.getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp)property;
            return mulBdProp.getBaseEntityId();
        }

        return null;
    }

    /**
     * Multi-basedata keys carry an fbasedataid segment, so "users.fbasedataid.name" becomes
     * "users.name".
     */
    public static String trimMultiBasedata(String propFullKey) {
        if (propFullKey.contains(".fbasedataid")) {
            propFullKey = propFullKey.replaceAll(".fbasedataid", "");
        }
        return propFullKey;
    }

    /**
     * Drops one trailing .name, .number or .id; 5, 7 and 3 are the lengths of those suffixes. For
     * example, "org.number" becomes "org", and keys without these suffixes are returned unchanged.
     */
    public static String trimLastNameAndNumberProperty(String propFullKey) {
        if (propFullKey.endsWith(".name")) {
            propFullKey = propFullKey.substring(0,
                propFullKey.length() - 5);
        } else if (propFullKey.endsWith(".number")) {
            propFullKey = propFullKey.substring(0,
                propFullKey.length() - 7);
        } else if (propFullKey.endsWith(".id")) {
            propFullKey = propFullKey.substring(0,
                propFullKey.length() - 3);
        }
        return propFullKey;
    }

    /**
     * Returns the key as given; parentEntityNumber is not read.
     */
    public static String getDataRuleFieldKey(String parentEntityNumber, String propFullKey) {
        return propFullKey;
    }

    /**
     * True when the name matches a join entity's entity name or its alias.
     */
    private static boolean isSubEntityField(List<JoinEntity> entities, String entityNumber) {
        for (JoinEntity entity : entities) {
            if (entityNumber.equals(entity.getEntityName()) || entityNumber.equals(entity.getAlias())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the key through basedata references to the entity at its end. One segment is a
     * direct lookup, two segments go through the first field's basedata entity on any entity type,
     * and three segments are handled only for query entities; other lengths return null. Each hop
     * with nothing found passes null on, which makes the rest of the chain return null.
     */
    public static String getPropF7EntityNumber(String parentEntityNumber, String dataRuleKey) {

        try {
            String propEntity = null;
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
            boolean isMultiEntity = mainType instanceof QueryEntityType;

            if (!dataRuleKey.contains(".")) {
                return getBaseEntityId(parentEntityNumber, dataRuleKey);
            }

            String entityNum;
            String[] propKeyArr = dataRuleKey.split("\\.");
            int length = propKeyArr.length;

            if (!isMultiEntity) {
                if (length == 2) {
                    entityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                    propEntity = getBaseEntityId(entityNum, propKeyArr[1]);
                }
            } else {
                if (length == 2) {
                    entityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                    propEntity = getBaseEntityId(entityNum, propKeyArr[1]);
                } else if (length == 3) {
                    String firstEntityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                    String secondEntityNum = getBaseEntityId(firstEntityNum, propKeyArr[1]);
                    propEntity = getBaseEntityId(secondEntityNum, propKeyArr[2]);
                }
            }
            return propEntity;

        } catch (Exception ex) {
            // Any metadata or parsing error is logged with both inputs and turned into null, so
            // callers get the same result as for an unresolved key.
            LOGGER.error(
                String.format("getPropF7EntityNumber error,parentEntityNumber=%s,dataRuleKey=%s", parentEntityNumber,
                    dataRuleKey),
                ex);
            return null;
        }
    }
}
