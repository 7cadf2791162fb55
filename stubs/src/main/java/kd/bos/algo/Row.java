// Stand-in for the host platform (kd.bos): one row of a data set.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public interface Row extends Serializable {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Date getDate(int index);

    Date getDate(String field);

    Timestamp getTimestamp(String field);

    Double getDouble(String field);

    int size();
}
