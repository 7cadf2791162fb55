// Stand-in for the host platform (kd.bos): writes the rows of a table as INSERT statements (a
// preset-data script), reading them with the given columns and condition from the database.
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /** {"sql": the statements (a DELETE of the same rows first), "xml": null - long texts are inlined}. */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String whereCondition,
                                                  String orderBy, String longTextFields) {
        String select = "SELECT " + fields + " FROM " + table
                + (whereCondition == null || whereCondition.isEmpty() ? "" : " WHERE " + whereCondition)
                + (orderBy == null || orderBy.isEmpty() ? "" : " ORDER BY " + orderBy);
        StringBuilder sql = new StringBuilder();
        if (whereCondition != null && !whereCondition.isEmpty()) {
            sql.append("DELETE FROM ").append(table).append(" WHERE ").append(whereCondition).append(";\n");
        }
        DB.query(route, select, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                sql.append("INSERT INTO ").append(table).append('(').append(fields).append(") VALUES (");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    if (i > 1) {
                        sql.append(',');
                    }
                    sql.append(literal(rs.getObject(i)));
                }
                sql.append(");\n");
            }
            return null;
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        result.put("xml", null);
        return result;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return "{ts '" + new java.sql.Timestamp(((Date) value).getTime()) + "'}";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
