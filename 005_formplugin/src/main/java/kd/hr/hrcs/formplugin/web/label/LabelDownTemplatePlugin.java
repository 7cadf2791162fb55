/*
 * Builds the query form of a label object at runtime and writes its data template on request.
 * loadCustomControlMetas and beforeBindData both call generateQueryFieldAps. Whichever runs first
 * with no field-list param resolves the fields through LabelDataService and stores four JSON maps
 * as custom params on the show parameter; later calls rebuild the same fields from those maps
 * alone. getEntityType adds a model property for each field key already in the path map, so the
 * generated controls have values to bind. After the downtemplate operation, downloadTemplate turns
 * the entered values into QFilters, fetches the rows and sends an xlsx file to the client.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelDataService;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;

/**
 * The label data template of a label object (custom param "labelobject", its id): one query field
 * per plain field of the object's manual-label settings, laid out in the panel targetKey, and the
 * download of the template ("downtemplate"): an Excel workbook with a column per field of the
 * settings and a row per object row that the query fields (and the "labelObjFilter" param) select.
 * The query fields are kept in the custom param "fieldKeyList" (the key of each value a field keeps,
 * a date range's start and end apart -> field alias), the keys a reset clears.
 */
@SuppressWarnings("unchecked")
public class LabelDownTemplatePlugin extends AbstractFormPlugin {

    /**
     * The presence of this param marks the four maps as resolved (see generateQueryFieldAps).
     * downloadTemplate walks its entries to build one filter per value key.
     */
    private static final String KEY_FIELD_LIST = "fieldKeyList";

    /**
     * JSON of field key -> base entity; the same map is passed to GenFieldUtil.getFieldAp on the
     * first resolve and to getFieldPropertyList in getEntityType.
     */
    private static final String KEY_QUERY_BASE_ENTITY = "queryBaseEntityMap";

    /**
     * JSON of field key -> caption, taken from the column's propName and set as the rebuilt
     * field's name.
     */
    private static final String KEY_QUERY_FIELD_NAME = "queryFieldNameMap";

    /**
     * JSON of field key -> property path. Its keys are the query fields that getEntityType adds
     * and generateQueryFieldAps rebuilds, one entry per field.
     */
    private static final String KEY_QUERY_FIELD_PATH = "queryFieldPathMap";

    /**
     * Separator inside the settings' column keys. Replaced by "." it gives the field alias, e.g.
     * "x_dm6h7z_y" becomes "x.y".
     */
    private static final String KEY_SPLIT = "_dm6h7z_";

    /** The panel the query fields are laid out in. */
    protected String targetKey = "flexpanelap";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The metadata items sent here and the runtime controls added in beforeBindData both come
        // from generateQueryFieldAps with the same show parameter, so they match.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        List<Map<String, Object>> items = new ArrayList<>();
        for (FieldAp fieldAp : this.generateQueryFieldAps(showParameter)) {
            items.add(fieldAp.createControl());
        }
        Map<String, Object> panel = new LinkedHashMap<>(2);
        panel.put("id", this.targetKey);
        panel.put("items", items);
        e.getItems().add(panel);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Starts from a type that another plugin may already have replaced, so these properties
        // are added on top of its changes instead of discarding them.
        MainEntityType oldMainType = e.getNewEntityType() != null ? e.getNewEntityType() : e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LabelDownTemplatePlugin", exp.getMessage()));
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, String> pathMap = this.getMapParam(showParameter, KEY_QUERY_FIELD_PATH);
        Map<String, String> baseEntityMap = this.getMapParam(showParameter, KEY_QUERY_BASE_ENTITY);
        // Only keys already stored in the path map get properties. Before the first resolve the
        // map is empty and the type is set unchanged.
        for (String fieldKey : pathMap.keySet()) {
            for (DynamicProperty property : GenFieldUtil.getFieldPropertyList(fieldKey, fieldKey, baseEntityMap, true)) {
                newMainType.addProperty(property);
            }
        }
        e.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The targetKey control must be a Container, since the cast fails otherwise. The built
        // controls are appended to its items and then indexed by the view.
        Container panel = (Container) this.getView().getControl(this.targetKey);
        for (FieldAp fieldAp : this.generateQueryFieldAps(this.getView().getFormShowParameter())) {
            panel.getItems().add(fieldAp.buildRuntimeControl());
        }
        this.getView().createControlIndex(panel.getItems());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        GenFieldUtil.onGetControl(e, this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the downtemplate operation writes a file.
        if ("downtemplate".equals(e.getOperateKey())) {
            this.downloadTemplate();
        }
    }

    /**
     * The query fields, in the order of the settings; the first call resolves them through the label
     * object and keeps them in the show parameter (value keys -> alias; field key -> base entity,
     * caption and path).
     */
    private List<FieldAp> generateQueryFieldAps(FormShowParameter showParameter) {
        // Each map is a new empty map when its param is unset, so on the first call all four start
        // empty and are filled below.
        Map<String, String> fieldKeyMap = this.getMapParam(showParameter, KEY_FIELD_LIST);
        Map<String, String> baseEntityMap = this.getMapParam(showParameter, KEY_QUERY_BASE_ENTITY);
        Map<String, String> nameMap = this.getMapParam(showParameter, KEY_QUERY_FIELD_NAME);
        Map<String, String> pathMap = this.getMapParam(showParameter, KEY_QUERY_FIELD_PATH);
        // The field-list param is set below even when no column qualifies (as "{}"), so the
        // service resolve runs once per show parameter.
        if (showParameter.getCustomParam(KEY_FIELD_LIST) == null) {
            LabelDataService service = new LabelDataService(this.getLabelObjectId(showParameter), false);
            service.generateEntryAndRelField();
            // Aliases of the joined entities other than the main one. A field alias that starts
            // with one of them already names its entity.
            List<String> otherAliases = new ArrayList<>();
            for (JoinEntityCommonBo entity : (List<JoinEntityCommonBo>) service.getControlData().get("entityNodes")) {
                if (!"main".equals(entity.getType())) {
                    otherAliases.add(entity.getEntityAlias());
                }
            }
            int index = 0;
            for (Map.Entry<String, Map<String, Object>> column : service.getFieldKeyPropMap().entrySet()) {
                String columnKey = column.getKey();
                // entries and 1:N entities are merged text columns, and the person and time
                // columns are the label's own: none is a field to query by
                if (service.getEntryKeyMap().containsKey(columnKey) || service.getRelEntityKeyMap().containsKey(columnKey)
                    || "labelperson".equals(columnKey) || "labeltime".equals(columnKey)) {
                    continue;
                }
                // e.g. key "dept_dm6h7z_name" with "dept" among the other aliases keeps path
                // "dept.name". A key "name" has no dot, so it becomes the main alias plus ".name".
                // dot > 0 also rejects an alias that starts with a dot.
                String fieldAlias = columnKey.replace(KEY_SPLIT, ".");
                int dot = fieldAlias.indexOf('.');
                String path = dot > 0 && otherAliases.contains(fieldAlias.substring(0, dot))
                    ? fieldAlias : service.getMainEntityAlias() + "." + fieldAlias;
                DynamicProperty property = GenFieldUtil.getBindEntityProperty(path);
                // A column whose path binds no property gets no query field and does not consume
                // an index.
                if (property == null) {
                    continue;
                }
                // index counts only the kept fields, so the numbers run 0, 1, 2… in the order of
                // the settings.
                FieldAp fieldAp = GenFieldUtil.getFieldAp(property, baseEntityMap, index++);
                // Both keys of a date range map to the same alias, so the download calls
                // getQFilter once for the start and once for the end.
                if (fieldAp.getField() instanceof DateRangeField) {
                    fieldKeyMap.put(((DateRangeField) fieldAp.getField()).getStartDateFieldKey(), fieldAlias);
                    fieldKeyMap.put(((DateRangeField) fieldAp.getField()).getEndDateFieldKey(), fieldAlias);
                } else {
                    fieldKeyMap.put(fieldAp.getKey(), fieldAlias);
                }
                // Caption and path are keyed by the field's own key, not by its value keys, so a
                // date range has one entry here but two in fieldKeyMap.
                nameMap.put(fieldAp.getKey(), (String) column.getValue().get("propName"));
                pathMap.put(fieldAp.getKey(), path);
            }
            // Stored as JSON so that later calls, getEntityType and downloadTemplate can work
            // without the service.
            showParameter.setCustomParam(KEY_FIELD_LIST, SerializationUtils.toJsonString(fieldKeyMap));
            showParameter.setCustomParam(KEY_QUERY_BASE_ENTITY, SerializationUtils.toJsonString(baseEntityMap));
            showParameter.setCustomParam(KEY_QUERY_FIELD_NAME, SerializationUtils.toJsonString(nameMap));
            showParameter.setCustomParam(KEY_QUERY_FIELD_PATH, SerializationUtils.toJsonString(pathMap));
        }
        List<FieldAp> fieldAps = new ArrayList<>(pathMap.size());
        List<Map.Entry<String, String>> fields = new ArrayList<>(pathMap.entrySet());
        // in the order of the settings, which the index at the end of each key keeps
        fields.sort((x, y) -> Integer.compare(index(x.getKey()), index(y.getKey())));
        for (Map.Entry<String, String> field : fields) {
            // rebuilt with the property of the field it stands for
            DynamicProperty property = GenFieldUtil.getBindEntityProperty(field.getValue());
            // A stored path that no longer binds a property is skipped.
            if (property == null) {
                continue;
            }
            // A fresh base-entity map leaves the stored one untouched. The index is taken back
            // from the key, so the field gets the number it had on the first call.
            FieldAp fieldAp = GenFieldUtil.getFieldAp(property, new LinkedHashMap<>(), index(field.getKey()));
            // The caption comes from the settings' propName stored for this key, not from the
            // property.
            fieldAp.setName(new LocaleString(nameMap.get(field.getKey())));
            fieldAps.add(fieldAp);
        }
        return fieldAps;
    }

    /**
     * Writes the template: a header row with the captions of the settings' columns, then the label
     * object rows the query selects, and hands its url to the client.
     */
    private void downloadTemplate() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // A fresh service for the label object: columns and rows come from it, not from the stored
        // maps.
        LabelDataService service = new LabelDataService(this.getLabelObjectId(showParameter), false);
        QFilter filter = null;
        for (Map.Entry<String, String> field : this.getMapParam(showParameter, KEY_FIELD_LIST).entrySet()) {
            QFilter subFilter = GenFieldUtil.getQFilter(field.getKey(), field.getValue(), this.getView());
            // While filter is null, each sub-filter replaces it, so the first non-null one becomes
            // the base and later null ones are skipped; if all are null, filter stays null.
            if (filter == null) {
                filter = subFilter;
            } else if (subFilter != null) {
                filter.and(subFilter);
            }
        }
        String lblObjFilterStr = (String) showParameter.getCustomParam("labelObjFilter");
        // When the caller's serialized filter is given, it is and-ed on; if no query value gave a
        // filter, it becomes the whole filter.
        if (!HRStringUtils.isEmpty(lblObjFilterStr)) {
            QFilter objFilter = QFilter.fromSerializedString(lblObjFilterStr);
            filter = filter == null ? objFilter : filter.and(objFilter);
        }
        Map<String, Map<String, Object>> columns = service.getFieldKeyPropMap();
        List<Map<String, Object>> dataList = service.getEntryDataList(filter);
        byte[] bytes;
        // Both the workbook and the stream close when the block ends; the bytes are taken before
        // that.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("labeldata");
            Row header = sheet.createRow(0);
            // Column 0 holds the row id. The captions follow in the order of getFieldKeyPropMap,
            // which the row loop below also walks by key, so each value lands under its caption.
            header.createCell(0).setCellValue("id");
            int col = 1;
            for (Map<String, Object> prop : columns.values()) {
                header.createCell(col++).setCellValue(String.valueOf(prop.get("propName")));
            }
            int rowIndex = 1;
            for (Map<String, Object> data : dataList) {
                Row row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(String.valueOf(data.get("id")));
                col = 1;
                for (String columnKey : columns.keySet()) {
                    // Each value goes through formatData with a day-level date pattern.
                    row.createCell(col++).setCellValue(LabelDataService.formatData(data.get(columnKey), "yyyy-MM-dd"));
                }
            }
            workbook.write(out);
            bytes = out.toByteArray();
        } catch (IOException exp) {
            throw new KDException(exp, new ErrorCode("LabelDownTemplatePlugin", exp.getMessage()));
        }
        // The bytes are saved to the temp file cache, and the view opens the returned url.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl("labeldatatemplate.xlsx", new ByteArrayInputStream(bytes), 5000);
        this.getView().openUrl(url);
    }

    /**
     * Keeps only the digits of the key and parses them, e.g. "field12" gives 12. Digits spread
     * through the key join ("a1b2" gives 12), and a key with no digits throws
     * NumberFormatException.
     */
    private static int index(String fieldKey) {
        return Integer.parseInt(fieldKey.replaceAll("\\D+", ""));
    }

    /**
     * The labelobject param must be a numeric string; if it is missing or not a number, parseLong
     * throws.
     */
    private long getLabelObjectId(FormShowParameter showParameter) {
        return Long.parseLong((String) showParameter.getCustomParam("labelobject"));
    }

    /**
     * Returns a new, changeable map each time, empty when the param is unset or empty, so callers
     * can fill it and store it back.
     */
    private Map<String, String> getMapParam(FormShowParameter showParameter, String key) {
        String value = (String) showParameter.getCustomParam(key);
        Map<String, String> map = new LinkedHashMap<>();
        if (!HRStringUtils.isEmpty(value)) {
            map.putAll(SerializationUtils.fromJsonString(value, Map.class));
        }
        return map;
    }
}
