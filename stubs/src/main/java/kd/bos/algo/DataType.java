// Stand-in for the host platform (kd.bos): the type of a data-set field.
package kd.bos.algo;

import java.io.Serializable;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    public DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() { return name; }

    public Class<?> getJavaType() { return javaType; }

    public static DataType of(Object v) {
        if (v instanceof String) return StringType;
        if (v instanceof Long) return LongType;
        if (v instanceof Integer) return IntegerType;
        if (v instanceof java.math.BigDecimal) return BigDecimalType;
        if (v instanceof Double || v instanceof Float) return DoubleType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof java.sql.Timestamp) return TimestampType;
        if (v instanceof java.util.Date) return DateType;
        return AnyType;
    }

    @Override
    public String toString() { return name; }
}
