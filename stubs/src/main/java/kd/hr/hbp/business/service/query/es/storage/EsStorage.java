// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;

/**
 * Indexes of documents; a document is a map of fields, a nested field a list of maps. Saving a
 * document under a key that exists replaces it.
 */
public class EsStorage {

    private final String region;
    private final Map<String, Map<String, Map<String, Object>>> indexes = new ConcurrentHashMap<>();

    public EsStorage(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public boolean isIndexExist(String indexName) {
        return indexes.containsKey(indexName);
    }

    public void createIndex(String region, String indexName, Object settings) {
        // The region and settings arguments are ignored, and creating an index that already exists
        // keeps it unchanged, whereas Elasticsearch rejects creating an index that already exists.
        indexes.putIfAbsent(indexName, new LinkedHashMap<>());
    }

    public void deleteIndex(String indexName) {
        indexes.remove(indexName);
    }

    public void addMappingIndex(String indexName, String type, EsMappingProperty[] properties) {
        indexes.putIfAbsent(indexName, new LinkedHashMap<>());
    }

    public synchronized void batchSave(String indexName, String type, EsBatchValue[] values) {
        Map<String, Map<String, Object>> index = indexes.computeIfAbsent(indexName, k -> new LinkedHashMap<>());
        for (EsBatchValue value : values) {
            index.put(String.valueOf(value.getId()), toDoc(value.getValues()));
        }
    }

    public synchronized int getCount(String indexName, String type, List<EsFilterField> filters) {
        return (int) docs(indexName).stream().filter(doc -> matches(doc, filters)).count();
    }

    public synchronized void updateByQuery(String indexName, String type, List<EsFilterField> filters,
        EsPropertyValue[] fields) {
        for (Map<String, Object> doc : docs(indexName)) {
            if (matches(doc, filters)) {
                doc.putAll(toDoc(fields));
            }
        }
    }

    /**
     * The documents that match, sorted, from start, at most size, with only the selected fields
     * (a dotted field selects inside a nested one).
     */
    public synchronized EsResultVo query(String indexName, String type, String[] selectFields,
        List<EsFilterField> filters, SortField[] sortFields, boolean fetchSource, int start, int size) {
        List<Map<String, Object>> found = sorted(indexName, filters, sortFields);
        EsResultVo result = new EsResultVo();
        result.setTotal(found.size());
        List<Map<String, Object>> page = found.stream().skip(Math.max(start, 0)).limit(size)
            .collect(Collectors.toList());
        result.setResultData(page.stream().map(doc -> select(doc, selectFields)).collect(Collectors.toList()));
        if (!page.isEmpty()) {
            result.setObjSortValues(sortValues(page.get(page.size() - 1), sortFields));
        }
        return result;
    }

    /**
     * Like query, but the page starts after the document whose sort values are afterValues.
     */
    public synchronized EsResultVo searchAfter(String indexName, String type, String[] selectFields,
        List<EsFilterField> filters, SortField[] sortFields, boolean fetchSource, int start, int size,
        Object[] afterValues) {
        if (afterValues == null) {
            return query(indexName, type, selectFields, filters, sortFields, fetchSource, start, size);
        }
        List<Map<String, Object>> found = sorted(indexName, filters, sortFields);
        int from = 0;
        for (int i = 0; i < found.size(); i++) {
            // Only a document whose sort values equal afterValues exactly marks the cursor. If
            // none does, from stays 0 and the page starts again at the first match, unlike
            // Elasticsearch's search_after, which resumes after the position those values would
            // sort to.
            if (Arrays.equals(sortValues(found.get(i), sortFields), afterValues)) {
                from = i + 1;
                break;
            }
        }
        EsResultVo result = new EsResultVo();
        result.setTotal(found.size());
        List<Map<String, Object>> page = found.subList(Math.min(from, found.size()), found.size()).stream()
            .limit(size).collect(Collectors.toList());
        result.setResultData(page.stream().map(doc -> select(doc, selectFields)).collect(Collectors.toList()));
        if (!page.isEmpty()) {
            result.setObjSortValues(sortValues(page.get(page.size() - 1), sortFields));
        }
        return result;
    }

    private Collection<Map<String, Object>> docs(String indexName) {
        Map<String, Map<String, Object>> index = indexes.get(indexName);
        return index == null ? new ArrayList<>() : index.values();
    }

    private List<Map<String, Object>> sorted(String indexName, List<EsFilterField> filters, SortField[] sortFields) {
        List<Map<String, Object>> found = docs(indexName).stream().filter(doc -> matches(doc, filters))
            .collect(Collectors.toList());
        Comparator<Map<String, Object>> comparator = null;
        if (sortFields != null) {
            for (SortField sortField : sortFields) {
                if (sortField == null) {
                    continue;
                }
                // A missing or null sort value sorts first in ascending order and last in
                // descending order, since compare ranks null lowest and the comparator is then
                // reversed. Elasticsearch by default puts missing values last in both orders.
                Comparator<Map<String, Object>> one = (a, b) -> compare(a.get(sortField.getField()), b.get(sortField.getField()));
                if (!sortField.isAsc()) {
                    one = one.reversed();
                }
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
        }
        Comparator<Map<String, Object>> byId = (a, b) -> compare(a.get("id"), b.get("id"));
        found.sort(comparator == null ? byId : comparator.thenComparing(byId));
        return found;
    }

    private static Object[] sortValues(Map<String, Object> doc, SortField[] sortFields) {
        List<Object> values = new ArrayList<>();
        if (sortFields != null) {
            for (SortField sortField : sortFields) {
                if (sortField != null) {
                    values.add(doc.get(sortField.getField()));
                }
            }
        }
        values.add(doc.get("id"));
        return values.toArray();
    }

    private static Map<String, Object> toDoc(EsPropertyValue[] values) {
        Map<String, Object> doc = new LinkedHashMap<>();
        for (EsPropertyValue value : values) {
            if (!value.nests.isEmpty() || value.getDataType() == kd.hr.hbp.business.service.query.es.EsDataType.NESTED) {
                List<Map<String, Object>> nested = new ArrayList<>();
                for (List<EsPropertyValue> nest : value.nests) {
                    nested.add(toDoc(nest.toArray(new EsPropertyValue[0])));
                }
                doc.put(value.getName(), nested);
            } else {
                doc.put(value.getName(), value.getValue());
            }
        }
        return doc;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(Map<String, Object> doc, String[] selectFields) {
        if (selectFields == null || selectFields.length == 0) {
            return new LinkedHashMap<>(doc);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : selectFields) {
            int dot = field.indexOf('.');
            if (dot < 0 || !(doc.get(field.substring(0, dot)) instanceof List)) {
                if (doc.containsKey(field)) {
                    row.put(field, doc.get(field));
                }
                continue;
            }
            String nestName = field.substring(0, dot);
            String sub = field.substring(dot + 1);
            List<Map<String, Object>> source = (List<Map<String, Object>>) doc.get(nestName);
            List<Map<String, Object>> target = (List<Map<String, Object>>) row.computeIfAbsent(nestName, k -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (int i = 0; i < source.size(); i++) {
                    list.add(new LinkedHashMap<>());
                }
                return list;
            });
            for (int i = 0; i < source.size(); i++) {
                target.get(i).put(sub, source.get(i).get(sub));
            }
        }
        return row;
    }

    private static boolean matches(Map<String, Object> doc, List<EsFilterField> filters) {
        if (filters == null) {
            return true;
        }
        for (EsFilterField filter : filters) {
            if (filter != null && !matches(doc, filter)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(Map<String, Object> doc, EsFilterField filter) {
        // as in the engine, "x.keyword" is the exact (whole) value of the field x
        String field = filter.getField().replaceFirst("\\.keyword$", "");
        int dot = field.indexOf('.');
        if (dot > 0 && doc.get(field.substring(0, dot)) instanceof List) {
            String sub = field.substring(dot + 1);
            boolean negative = isNegative(filter.getCompare());
            List<Map<String, Object>> nested = (List<Map<String, Object>>) doc.get(field.substring(0, dot));
            boolean any = nested.stream().anyMatch(n -> test(n.get(sub), filter.getCompare(), filter.getValues()));
            return negative ? nested.stream().allMatch(n -> test(n.get(sub), filter.getCompare(), filter.getValues())) : any;
        }
        return test(doc.get(field), filter.getCompare(), filter.getValues());
    }

    private static boolean isNegative(String compare) {
        return "!=".equals(compare) || "<>".equals(compare) || "not in".equalsIgnoreCase(compare);
    }

    private static boolean test(Object actual, String compare, Object[] values) {
        Object first = values == null || values.length == 0 ? null : values[0];
        switch (compare == null ? "=" : compare.toLowerCase()) {
            case "=":
                return same(actual, first);
            case "!=":
            case "<>":
                return !same(actual, first);
            case ">":
                return actual != null && compare(actual, first) > 0;
            case ">=":
                return actual != null && compare(actual, first) >= 0;
            case "<":
                return actual != null && compare(actual, first) < 0;
            case "<=":
                return actual != null && compare(actual, first) <= 0;
            case "in":
                return values != null && Arrays.stream(values).anyMatch(v -> same(actual, v));
            case "not in":
                return values == null || Arrays.stream(values).noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && first != null
                    && String.valueOf(actual).matches(String.valueOf(first).replace("%", ".*").replace("_", "."));
            default:
                throw new IllegalArgumentException("compare " + compare);
        }
    }

    private static boolean same(Object a, Object b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
