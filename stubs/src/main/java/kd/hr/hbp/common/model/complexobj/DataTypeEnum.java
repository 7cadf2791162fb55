// Stand-in for the HR base platform (kd.hr.hbp): the value type of a query field.
package kd.hr.hbp.common.model.complexobj;

public enum DataTypeEnum {
    STRING("string"), LOCALESTRING("localestring"), LONG("long"), INTEGER("integer"),
    BIGDECIMAL("bigdecimal"), BOOLEAN("boolean"), DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /** The type whose key is given (case ignored), or null. */
    public static DataTypeEnum of(String dataTypeKey) {
        for (DataTypeEnum item : values()) {
            if (item.dataTypeKey.equalsIgnoreCase(dataTypeKey)) {
                return item;
            }
        }
        return null;
    }
}
