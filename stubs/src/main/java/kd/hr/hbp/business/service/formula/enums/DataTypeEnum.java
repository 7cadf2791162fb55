// Stand-in for the HR base platform (kd.hr.hbp): the data types of the formula engine's items,
// by code (as the condition editors name them) and by the engine's data-type key.
package kd.hr.hbp.business.service.formula.enums;

public enum DataTypeEnum {
    BASE("base", "basedata"),
    NUM("num", "bigdecimal"),
    TEXT("text", "string"),
    BOOLEAN("boolean", "boolean"),
    INT("int", "integer"),
    DATE("date", "date"),
    DATETIME("datetime", "datetime"),
    BIGDECIMAL("bigdecimal", "bigdecimal"),
    INTEGER("integer", "integer"),
    LONG("long", "long"),
    STRING("string", "string"),
    LOCALESTRING("localestring", "localestring");

    private final String code;
    private final String dataTypeKey;

    DataTypeEnum(String code, String dataTypeKey) {
        this.code = code;
        this.dataTypeKey = dataTypeKey;
    }

    public String getCode() {
        return code;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /** The type with this code, else the first with this data-type key; null for neither. */
    public static DataTypeEnum getDataType(String codeOrKey) {
        for (DataTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(String.valueOf(codeOrKey))) {
                return type;
            }
        }
        for (DataTypeEnum type : values()) {
            if (type.dataTypeKey.equalsIgnoreCase(String.valueOf(codeOrKey))) {
                return type;
            }
        }
        return null;
    }
}
