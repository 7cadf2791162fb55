// Stand-in for the HR base platform (kd.hr.hbp): the complex-object query engine. It reads the
// main entity's rows from the store, joins the related entities' rows by each relation's
// conditions, takes each field by its path (alias "<entity alias>.<path>"), works out the
// expression fields and the plug-in fields (through the PluginFieldService class the field names),
// keeps the rows the filters pass, sorts them and returns the page asked for.
package kd.hr.hbp.business.service.complexobj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoFunction;
import kd.hr.hbp.business.service.complexobj.plugin.PluginAlgoXFunction;
import kd.hr.hbp.business.service.complexobj.plugin.PluginFieldService;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

public class ReportQueryService {

    private final HRComplexObjContext context;

    public ReportQueryService(HRComplexObjContext context) {
        if (context == null || context.getEntityNumber() == null) {
            throw new IllegalArgumentException("complex-object query without a main entity");
        }
        this.context = context;
    }

    /** The rows from {@code start} (0-based), at most {@code limit}; a negative value means no bound. */
    public DataSet queryDataSet(int start, int limit) {
        DataSet all = query();
        List<Object[]> rows = new ArrayList<>();
        while (all.hasNext()) {
            rows.add(values(all.next(), all.getRowMeta()));
        }
        int from = start < 0 ? 0 : Math.min(start, rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DataSet(all.getRowMeta(), new ArrayList<>(rows.subList(from, to)));
    }

    public long queryDataCount(int start, int limit) {
        DataSet page = queryDataSet(start, limit);
        long count = 0;
        while (page.hasNext()) {
            page.next();
            count++;
        }
        return count;
    }

    private DataSet query() {
        List<HRComplexObjFieldInfo> fields = context.getComplexObjFieldInfoList() == null
                ? Collections.emptyList() : context.getComplexObjFieldInfoList();
        List<Map<String, DynamicObject>> bindings = join();
        String mainAlias = mainAlias(fields);

        List<HRComplexObjFieldInfo> pathFields = new ArrayList<>();
        List<HRComplexObjFieldInfo> exprFields = new ArrayList<>();
        List<HRComplexObjFieldInfo> pluginFields = new ArrayList<>();
        for (HRComplexObjFieldInfo f : fields) {
            if (f.getPluginField() != null || "plugin".equals(f.getType())) {
                pluginFields.add(f);
            } else if ("1".equals(f.getType()) || f.getType() == null) {
                pathFields.add(f);
            } else {
                exprFields.add(f);
            }
        }
        Field[] metaFields = new Field[pathFields.size()];
        for (int i = 0; i < metaFields.length; i++) {
            metaFields[i] = new Field(pathFields.get(i).getAlias(), dataType(pathFields.get(i).getDataType()));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, DynamicObject> binding : bindings) {
            Object[] row = new Object[pathFields.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = valueOf(binding, mainAlias, pathFields.get(i).getField());
            }
            rows.add(row);
        }
        DataSet ds = new DataSet(new RowMeta(metaFields), rows);
        for (HRComplexObjFieldInfo f : exprFields) {
            ds = addExpression(ds, f);
        }
        for (HRComplexObjFieldInfo f : pluginFields) {
            ds = addPluginField(ds, f);
        }
        if (context.getQfilterList() != null) {
            for (QFilter filter : context.getQfilterList()) {
                if (filter != null) {
                    ds = ds.where(filter);
                }
            }
        }
        return sort(ds);
    }

    /** One map (entity alias -> row) per combination of the main row and its joined rows. */
    private List<Map<String, DynamicObject>> join() {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        String mainAlias = mainRelationAlias();
        for (DynamicObject row : Store.load(context.getEntityNumber(), (QFilter[]) null)) {
            Map<String, DynamicObject> binding = new LinkedHashMap<>();
            binding.put(mainAlias, row);
            bindings.add(binding);
        }
        List<HRComplexObjJoinRelation> relations = context.getJoinRelationList();
        if (relations == null) {
            return bindings;
        }
        for (HRComplexObjJoinRelation relation : relations) {
            if (relation == null) {
                continue;
            }
            List<DynamicObject> joinRows = Store.load(relation.getJoinEntityNumber(), (QFilter[]) null);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            boolean inner = relation.getJoinType() != null && relation.getJoinType().toLowerCase().contains("inner");
            for (Map<String, DynamicObject> binding : bindings) {
                boolean matched = false;
                for (DynamicObject joinRow : joinRows) {
                    Map<String, DynamicObject> candidate = new LinkedHashMap<>(binding);
                    candidate.put(relation.getJoinEntityAlias(), joinRow);
                    if (matches(candidate, relation)) {
                        next.add(candidate);
                        matched = true;
                    }
                }
                if (!matched && !inner) {
                    Map<String, DynamicObject> candidate = new LinkedHashMap<>(binding);
                    candidate.put(relation.getJoinEntityAlias(), null);
                    next.add(candidate);
                }
            }
            bindings = next;
        }
        return bindings;
    }

    private boolean matches(Map<String, DynamicObject> binding, HRComplexObjJoinRelation relation) {
        List<HRComplexObjConditionRow> conditions = relation.getCondition();
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }
        Boolean result = null;
        for (HRComplexObjConditionRow condition : conditions) {
            Object left = valueOf(binding, relation.getEntityAlias(), condition.getLeftField());
            Object right = condition.isRightFieldItem()
                    ? valueOf(binding, relation.getJoinEntityAlias(), condition.getRightField()) : condition.getRightField();
            boolean ok = compare(left, condition.getCompareOp(), right);
            if (result == null) {
                result = ok;
            } else if ("or".equalsIgnoreCase(condition.getLogicOp())) {
                result = result || ok;
            } else {
                result = result && ok;
            }
        }
        return result;
    }

    private static boolean compare(Object left, String op, Object right) {
        Object l = Values.plain(left);
        Object r = Values.plain(right);
        String cp = op == null || op.isEmpty() ? "=" : op.trim();
        if (l == null || r == null) {
            return "!=".equals(cp) || "<>".equals(cp) ? l != r : l == r && ("=".equals(cp) || "==".equals(cp));
        }
        int c = Values.compare(l, r);
        switch (cp) {
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: return Values.eq(l, r);
        }
    }

    /** The alias of the main entity: the one no relation joins. */
    private String mainRelationAlias() {
        if (context.getJoinRelationList() != null) {
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                if (relation == null) {
                    continue;
                }
                boolean joined = false;
                for (HRComplexObjJoinRelation other : context.getJoinRelationList()) {
                    if (other != null && relation.getEntityAlias() != null
                            && relation.getEntityAlias().equals(other.getJoinEntityAlias())) {
                        joined = true;
                    }
                }
                if (!joined && relation.getEntityAlias() != null) {
                    return relation.getEntityAlias();
                }
            }
        }
        return context.getEntityNumber();
    }

    private String mainAlias(List<HRComplexObjFieldInfo> fields) {
        if (context.getJoinRelationList() != null && !context.getJoinRelationList().isEmpty()) {
            return mainRelationAlias();
        }
        for (HRComplexObjFieldInfo f : fields) {
            if ("1".equals(f.getType()) && f.getField() != null && f.getField().contains(".")) {
                return f.getField().substring(0, f.getField().indexOf('.'));
            }
        }
        return context.getEntityNumber();
    }

    /** "<alias>.<path>" read on the row bound to the alias; a path of the main row otherwise. */
    private Object valueOf(Map<String, DynamicObject> binding, String mainAlias, String fieldPath) {
        if (fieldPath == null) {
            return null;
        }
        int dot = fieldPath.indexOf('.');
        String first = dot < 0 ? fieldPath : fieldPath.substring(0, dot);
        DynamicObject row;
        String path;
        if (dot > 0 && binding.containsKey(first)) {
            row = binding.get(first);
            path = fieldPath.substring(dot + 1);
        } else {
            row = binding.get(mainAlias);
            if (row == null && !binding.isEmpty()) {
                row = binding.values().iterator().next();
            }
            path = dot > 0 && first.equals(mainAlias) ? fieldPath.substring(dot + 1) : fieldPath;
        }
        if (row == null) {
            return null;
        }
        return Paths.first(row, path, null);
    }

    private static DataSet addExpression(DataSet ds, HRComplexObjFieldInfo f) {
        try {
            return ds.addField(f.getField(), f.getAlias());
        } catch (RuntimeException e) {
            throw new IllegalStateException("expression field " + f.getAlias() + " (" + f.getField() + "): " + e.getMessage(), e);
        }
    }

    private DataSet addPluginField(DataSet ds, HRComplexObjFieldInfo f) {
        String servicePath = f.getPluginField() == null ? null : f.getPluginField().getServicePath();
        if (servicePath == null || servicePath.isEmpty()) {
            throw new IllegalStateException("plug-in field " + f.getAlias() + " names no service class");
        }
        PluginFieldService service;
        try {
            service = (PluginFieldService) Class.forName(servicePath).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("plug-in field service " + servicePath + " cannot be made", e);
        }
        RowMeta oldMeta = ds.getRowMeta();
        PluginAlgoXFunction algoX = service.getPluginFieldAlgoXFunction(context, oldMeta, f);
        PluginAlgoFunction algo = algoX == null ? service.getPluginFieldAlgoFunction(context, oldMeta, f) : null;
        if (algoX == null && algo == null) {
            throw new IllegalStateException("plug-in field service " + servicePath + " gives no function");
        }
        Field[] old = oldMeta.getFields();
        Field[] fieldsWith = new Field[old.length + 1];
        System.arraycopy(old, 0, fieldsWith, 0, old.length);
        fieldsWith[old.length] = new Field(f.getAlias(), dataType(f.getDataType()));
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = values(row, oldMeta);
            Object[] with = new Object[values.length + 1];
            System.arraycopy(values, 0, with, 0, values.length);
            with[values.length] = algoX != null ? algoX.getPluginFieldValue(new RowX(values)) : algo.getPluginFieldValue(row);
            rows.add(with);
        }
        return new DataSet(new RowMeta(fieldsWith), rows);
    }

    private DataSet sort(DataSet ds) {
        List<SortFieldInfo> sorts = context.getSortFieldInfoList();
        if (sorts == null || sorts.isEmpty()) {
            return ds;
        }
        List<SortFieldInfo> ordered = new ArrayList<>(sorts);
        ordered.sort(Comparator.comparingInt(SortFieldInfo::getSeq));
        List<String> orderBy = new ArrayList<>();
        for (SortFieldInfo s : ordered) {
            if (ds.getRowMeta().getFieldIndex(s.getFieldAlias(), false) < 0) {
                continue;
            }
            orderBy.add(s.getFieldAlias() + ("desc".equalsIgnoreCase(s.getSortord()) ? " desc" : " asc"));
        }
        return orderBy.isEmpty() ? ds : ds.orderBy(orderBy.toArray(new String[0]));
    }

    private static Object[] values(Row row, RowMeta meta) {
        Object[] values = new Object[meta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    private static DataType dataType(DataTypeEnum type) {
        if (type == null) {
            return DataType.AnyType;
        }
        switch (type) {
            case STRING: return DataType.StringType;
            case LONG: return DataType.LongType;
            case INTEGER: return DataType.IntegerType;
            case BIGDECIMAL: return DataType.BigDecimalType;
            case BOOLEAN: return DataType.BooleanType;
            case DATETIME: return DataType.DateType;
            default: return DataType.AnyType;
        }
    }
}
