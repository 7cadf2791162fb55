// Stand-in for the HR base platform (kd.hr.hbp): runs a complex-object query on the store. It
// joins the main entity's rows with each joined entity (left or inner, by the join conditions),
// works out each field ("<entity alias>.<path>", or a path of the main entity; a calculated field
// by the shared evaluator kd.bos.host.Expressions, null where that fails; a plug-in field through
// the PluginFieldService class its configuration names), keeps the rows the filters pass, sorts
// and pages them.
package kd.hr.hbp.business.service.complexobj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Expressions;
import kd.bos.host.Paths;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoFunction;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoXFunction;
import kd.hr.hbp.business.service.complexobj.plugin.PluginFieldService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

public class ReportQueryService {

    private final HRComplexObjContext context;
    /** The functions of the plug-in fields, by alias, made once per query. */
    private final Map<String, Object> pluginFunctions = new LinkedHashMap<>();

    public ReportQueryService(HRComplexObjContext context) {
        this.context = context;
    }

    public DataSet queryDataSet(int start, int limit) {
        List<HRComplexObjFieldInfo> fields = fields();
        String[] names = fields.stream().map(HRComplexObjFieldInfo::getAlias).toArray(String[]::new);
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> row : query(start, limit)) {
            rows.add(row.values().toArray());
        }
        return DataSet.of(names, rows);
    }

    public long queryDataCount(int start, int limit) {
        return query(start, limit).size();
    }

    public List<Map<String, Object>> queryMap() {
        return query(-1, -1);
    }

    public List<Map<String, Object>> queryMap(int start, int limit) {
        return query(start, limit);
    }

    private List<HRComplexObjFieldInfo> fields() {
        return context.getComplexObjFieldInfoList() == null ? new ArrayList<>() : context.getComplexObjFieldInfoList();
    }

    private String mainAlias() {
        if (context.getJoinRelationList() != null) {
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (context.getEntityNumber().equals(relation.getEntityNumber())) {
                    return relation.getEntityAlias();
                }
            }
        }
        return context.getEntityNumber();
    }

    private List<Map<String, Object>> query(int start, int limit) {
        List<Map<String, DynamicObject>> joined = new ArrayList<>();
        String mainAlias = mainAlias();
        for (DynamicObject row : Store.load(context.getEntityNumber(), (QFilter[]) null)) {
            Map<String, DynamicObject> tuple = new LinkedHashMap<>();
            tuple.put(mainAlias, row);
            joined.add(tuple);
        }
        if (context.getJoinRelationList() != null) {
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                joined = join(joined, relation);
            }
        }
        preparePluginFields();
        List<QFilter> filters = context.getQfilterList() == null ? new ArrayList<>() : context.getQfilterList();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, DynamicObject> tuple : joined) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (HRComplexObjFieldInfo field : fields()) {
                values.put(field.getAlias(), fieldValue(tuple, values, field));
            }
            if (passes(tuple, values, filters)) {
                out.add(values);
            }
        }
        sort(out);
        int from = Math.max(start, 0);
        int to = limit < 0 ? out.size() : Math.min(out.size(), from + limit);
        return from >= to ? new ArrayList<>() : new ArrayList<>(out.subList(from, to));
    }

    private List<Map<String, DynamicObject>> join(List<Map<String, DynamicObject>> joined, HRComplexObjJoinRelation relation) {
        List<DynamicObject> candidates = Store.load(relation.getJoinEntityNumber(), (QFilter[]) null);
        boolean inner = relation.getJoinType() != null && relation.getJoinType().toLowerCase().contains("inner");
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        for (Map<String, DynamicObject> tuple : joined) {
            boolean found = false;
            for (DynamicObject candidate : candidates) {
                if (matches(tuple, relation, candidate)) {
                    Map<String, DynamicObject> next = new LinkedHashMap<>(tuple);
                    next.put(relation.getJoinEntityAlias(), candidate);
                    out.add(next);
                    found = true;
                }
            }
            if (!found && !inner) {
                Map<String, DynamicObject> next = new LinkedHashMap<>(tuple);
                next.put(relation.getJoinEntityAlias(), null);
                out.add(next);
            }
        }
        return out;
    }

    private boolean matches(Map<String, DynamicObject> tuple, HRComplexObjJoinRelation relation, DynamicObject candidate) {
        List<HRComplexObjConditionRow> conditions = relation.getCondition();
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        Boolean result = null;
        for (HRComplexObjConditionRow condition : conditions) {
            Object left = pathValue(tuple, condition.getLeftField(), relation.getEntityAlias());
            Object right = condition.isRightFieldItem()
                    ? Paths.first(candidate, stripAlias(condition.getRightField(), relation.getJoinEntityAlias()), null)
                    : condition.getRightField();
            boolean one = compare(left, condition.getCompareOp(), right);
            result = result == null ? one : ("or".equalsIgnoreCase(condition.getLogicOp()) ? result || one : result && one);
        }
        return result;
    }

    private static String stripAlias(String path, String alias) {
        return path != null && path.startsWith(alias + ".") ? path.substring(alias.length() + 1) : path;
    }

    /** A path's value: "<alias>.<path>" on that alias's row, else the path on the given default alias's row. */
    private Object pathValue(Map<String, DynamicObject> tuple, String path, String defaultAlias) {
        int dot = path.indexOf('.');
        if (dot > 0 && tuple.containsKey(path.substring(0, dot))) {
            DynamicObject row = tuple.get(path.substring(0, dot));
            return row == null ? null : Paths.first(row, path.substring(dot + 1), null);
        }
        if (tuple.containsKey(path)) {
            DynamicObject row = tuple.get(path);
            return row == null ? null : row.getPkValue();
        }
        DynamicObject row = tuple.get(defaultAlias);
        return row == null ? null : Paths.first(row, path, null);
    }

    private Object fieldValue(Map<String, DynamicObject> tuple, Map<String, Object> known, HRComplexObjFieldInfo field) {
        if (field.getPluginField() != null) {
            Object[] before = known.values().toArray();
            Object function = pluginFunctions.get(field.getAlias());
            if (function instanceof PluginAlgoXFunction) {
                return ((PluginAlgoXFunction) function).getPluginFieldValue(new RowX(before));
            }
            List<Object[]> one = new ArrayList<>();
            one.add(before);
            return ((PluginAlgoFunction) function).getPluginFieldValue(DataSet.of(known.keySet().toArray(new String[0]), one).next());
        }
        if ("1".equals(field.getType())) {
            return pathValue(tuple, field.getField(), mainAlias());
        }
        if ("2".equals(field.getType()) || "3".equals(field.getType())) {
            Map<String, Object> names = new HashMap<String, Object>(known) {
                @Override
                public boolean containsKey(Object name) {
                    return true;
                }

                @Override
                public Object get(Object name) {
                    return super.containsKey(name) ? super.get(name) : pathValue(tuple, (String) name, mainAlias());
                }
            };
            try {
                return Expressions.eval(field.getField(), names);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private boolean passes(Map<String, DynamicObject> tuple, Map<String, Object> values, List<QFilter> filters) {
        if (filters.isEmpty()) {
            return true;
        }
        DynamicObject row = new DynamicObject(new DynamicObjectType("complexobj"));
        values.forEach((alias, value) -> row.values().put(alias.toLowerCase(), value));
        for (QFilter filter : filters) {
            List<QFilter> all = new ArrayList<>();
            all.add(filter);
            filter.getNests(true).forEach(nest -> all.add(nest.getFilter()));
            for (QFilter part : all) {
                String property = part.getProperty();
                if (property != null && !row.values().containsKey(property.toLowerCase())) {
                    row.values().put(property.toLowerCase(), pathValue(tuple, property, mainAlias()));
                }
            }
        }
        return QFilter.test(filters.toArray(new QFilter[0]), row);
    }

    private void sort(List<Map<String, Object>> rows) {
        List<SortFieldInfo> sorts = context.getSortFieldInfoList();
        if (sorts == null || sorts.isEmpty()) {
            return;
        }
        List<SortFieldInfo> ordered = new ArrayList<>(sorts);
        ordered.sort(Comparator.comparingInt(SortFieldInfo::getSeq));
        Comparator<Map<String, Object>> comparator = null;
        for (SortFieldInfo sort : ordered) {
            Comparator<Map<String, Object>> one = (a, b) -> compareValues(a.get(sort.getFieldAlias()), b.get(sort.getFieldAlias()));
            if (SortFieldInfo.SORTORD_DESC.equals(sort.getSortord())) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        rows.sort(comparator);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean compare(Object left, String op, Object right) {
        int c = compareValues(left, right);
        switch (op == null ? "=" : op.trim()) {
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            case "<=":
                return c <= 0;
            default:
                return left != null && right != null && c == 0;
        }
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Makes each plug-in field's function from the service class its configuration names
     * (servicePath), over the row meta of the fields before it; the AlgoX one when the service
     * gives one, else the Algo one.
     */
    private void preparePluginFields() {
        pluginFunctions.clear();
        List<Field> before = new ArrayList<>();
        for (HRComplexObjFieldInfo field : fields()) {
            if (field.getPluginField() != null) {
                String servicePath = field.getPluginField().getServicePath();
                if (servicePath == null || servicePath.isEmpty()) {
                    throw new IllegalStateException("plug-in field " + field.getAlias() + " names no service class");
                }
                PluginFieldService service;
                try {
                    service = (PluginFieldService) Class.forName(servicePath).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("plug-in field service " + servicePath + " cannot be made", e);
                }
                RowMeta oldRowMeta = new RowMeta(before.toArray(new Field[0]));
                Object function = service.getPluginFieldAlgoXFunction(context, oldRowMeta, field);
                if (function == null) {
                    function = service.getPluginFieldAlgoFunction(context, oldRowMeta, field);
                }
                if (function == null) {
                    throw new IllegalStateException("plug-in field service " + servicePath + " gives no function");
                }
                pluginFunctions.put(field.getAlias(), function);
            }
            before.add(new Field(field.getAlias(), dataType(field)));
        }
    }

    private static DataType dataType(HRComplexObjFieldInfo field) {
        if (field.getDataType() == null) {
            return DataType.AnyType;
        }
        switch (field.getDataType()) {
            case STRING: case LOCALESTRING: return DataType.StringType;
            case LONG: return DataType.LongType;
            case INTEGER: return DataType.IntegerType;
            case BIGDECIMAL: return DataType.BigDecimalType;
            case BOOLEAN: return DataType.BooleanType;
            case DATETIME: return DataType.DateType;
            default: return DataType.AnyType;
        }
    }
}
