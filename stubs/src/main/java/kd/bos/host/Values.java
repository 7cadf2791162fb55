// Stand-in for the host platform (kd.bos): value conversions shared by rows, filters and data sets.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    public static String toStr(Object v) {
        if (v == null) return null;
        if (v instanceof String) return (String) v;
        if (v instanceof ILocaleString) return ((ILocaleString) v).getLocaleValue();
        if (v instanceof DynamicObject) return toStr(((DynamicObject) v).getPkValue());
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return String.valueOf(v);
    }

    public static long toLong(Object v) {
        if (v == null) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        if (v instanceof DynamicObject) return toLong(((DynamicObject) v).getPkValue());
        if (v instanceof Date) return ((Date) v).getTime();
        String s = toStr(v).trim();
        if (s.isEmpty()) return 0L;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static boolean toBool(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) return BigDecimal.ZERO;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Number) return new BigDecimal(v.toString());
        String s = toStr(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null) return null;
        if (v instanceof Timestamp) return new Date(((Timestamp) v).getTime());
        if (v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        if (v instanceof LocalDate) return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (v instanceof LocalDateTime) return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        String s = toStr(v).trim();
        if (s.isEmpty()) return null;
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd",
                "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f, Locale.US);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        if (s.matches("-?\\d+")) return new Date(Long.parseLong(s));
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Plain comparable form of a value: numbers as BigDecimal, texts as String, dates as Date, rows by their id. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof ILocaleString) return ((ILocaleString) v).getLocaleValue();
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Character) return v.toString();
        if (v instanceof Timestamp) return new Date(((Timestamp) v).getTime());
        if (v instanceof java.sql.Date) return new Date(((java.sql.Date) v).getTime());
        if (v instanceof LocalDate || v instanceof LocalDateTime) return toDate(v);
        return v;
    }

    /** Compares two values the way a database would (null first); numbers and numeric texts as numbers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Date && !(b instanceof Date)) b = toDate(b instanceof BigDecimal ? ((BigDecimal) b).longValue() : b);
        if (b instanceof Date && !(a instanceof Date)) a = toDate(a instanceof BigDecimal ? ((BigDecimal) a).longValue() : a);
        if (a instanceof BigDecimal && !(b instanceof BigDecimal)) {
            b = numeric(b);
            if (b == null) return a.toString().compareTo(toStr(plain(b)));
        } else if (b instanceof BigDecimal && !(a instanceof BigDecimal)) {
            a = numeric(a);
            if (a == null) return -1;
        }
        if (a instanceof Boolean && !(b instanceof Boolean)) b = toBool(b);
        if (b instanceof Boolean && !(a instanceof Boolean)) a = toBool(a);
        if (a instanceof Date && !(b instanceof Date)) b = toDate(b);
        if (b instanceof Date && !(a instanceof Date)) a = toDate(a);
        if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return toStr(a).compareTo(toStr(b));
    }

    private static BigDecimal numeric(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = toStr(v);
        if (s == null) return null;
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean eq(Object a, Object b) {
        Object pa = plain(a);
        Object pb = plain(b);
        if (pa == null || pb == null) return pa == pb;
        if (pa instanceof Date || pb instanceof Date) return compare(pa, pb) == 0;
        if (pa instanceof BigDecimal || pb instanceof BigDecimal) {
            BigDecimal na = numeric(pa);
            BigDecimal nb = numeric(pb);
            if (na == null || nb == null) return toStr(pa).equals(toStr(pb));
            return na.compareTo(nb) == 0;
        }
        if (pa instanceof Boolean || pb instanceof Boolean) return toBool(pa) == toBool(pb);
        if (pa instanceof Date || pb instanceof Date) return compare(pa, pb) == 0;
        return pa.equals(pb) || toStr(pa).equals(toStr(pb));
    }
}
