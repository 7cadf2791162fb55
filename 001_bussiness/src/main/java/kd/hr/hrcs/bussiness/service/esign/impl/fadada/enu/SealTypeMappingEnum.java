package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Local seal types (the seal type's orinumber) and the platform's seal categories.
 */
public enum SealTypeMappingEnum {

    /**
     * Seal types and categories must each stay unique. The lookups return the first match in
     * declaration order.
     */
    OFFICIAL("1010_S", "official_seal"),
    CONTRACT("1020_S", "contract_seal"),
    HR("1030_S", "hr_seal"),
    FINANCIAL("1040_S", "financial_seal"),
    OTHER("1050_S", "other"),
    LEGAL_REPRESENTATIVE("1060_S", "legal_representative_seal");

    private static final String SEAL_TYPE_ENTITY = "hrcs_esignsealtype";

    private final String sealType;
    private final String categoryType;

    SealTypeMappingEnum(String sealType, String categoryType) {
        this.sealType = sealType;
        this.categoryType = categoryType;
    }

    public String getSealType() {
        return sealType;
    }

    public String getCategoryType() {
        return categoryType;
    }

    /**
     * The entry of a local seal type, or null.
     */
    public static SealTypeMappingEnum findFddSealTypeEnum(String sealType) {
        // A null or unknown type returns null. Callers must check for it.
        for (SealTypeMappingEnum value : values()) {
            if (value.sealType.equals(sealType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The local seal type of a platform category; an unknown category is "other".
     */
    public static String tranSealType(String categoryType) {
        // A null or unknown category maps to 1050_S.
        for (SealTypeMappingEnum value : values()) {
            if (value.categoryType.equals(categoryType)) {
                return value.sealType;
            }
        }
        return OTHER.sealType;
    }

    public static List<String> getAllSealTypes() {
        // Returned in declaration order, 1010_S through 1060_S.
        List<String> result = new ArrayList<>(values().length);
        for (SealTypeMappingEnum value : values()) {
            result.add(value.sealType);
        }
        return result;
    }

    /**
     * The id of the local seal type record (hrcs_esignsealtype by orinumber), or 0.
     */
    public static Long getSealTypeId(String sealType) {
        DynamicObject row = new HRBaseServiceHelper(SEAL_TYPE_ENTITY).queryOne("id",
            new QFilter[] {new QFilter("orinumber", "=", sealType)});
        // 0 stands for "no record", so callers must treat 0 as absent rather than as an id.
        return row == null ? 0L : row.getLong("id");
    }
}
