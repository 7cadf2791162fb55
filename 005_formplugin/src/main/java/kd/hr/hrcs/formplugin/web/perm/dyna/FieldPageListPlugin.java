/*
 * Lists an entity's fields as rows of hrcs_field_page built in memory rather than read from a
 * table. Each getData call walks the entity's fields, keeps either base-data or other fields as
 * the show parameter asks, puts them in an Algo data set and applies the list's filters to it. It
 * then copies the remaining rows into DynamicObjects that become the list's result.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * The field list hrcs_field_page that DynaPropRuleRelEdit opens to pick a property: the fields of the
 * entity "paramEntityName", its base-data fields (of the types "targetBdTypes", when given) for
 * "param_showType" baseDataProp, its other fields for nonBaseDataProp, then the list's filters.
 * A row's id is "fieldid||name", as DynaPropRuleRelEdit splits the picked one.
 */
@ExcludeFromJacocoGeneratedReport
public class FieldPageListPlugin extends AbstractListPlugin {

    private static final String HRCS_FIELD_PAGE = "hrcs_field_page";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data source with the in-memory provider below.
        args.setListDataProvider(new FieldPageProviderImpl());
    }

    class FieldPageProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            FormShowParameter param = getView().getFormShowParameter();
            // Any value other than baseDataProp, null included, selects the non-base-data fields.
            boolean showBaseData = "baseDataProp".equals(param.getCustomParam("param_showType"));
            // Null means base-data fields are not limited by type.
            Collection<?> targetBdTypes = param.getCustomParam("targetBdTypes");
            RowMeta rowMeta = new RowMeta(new Field[] {new Field("fieldid", DataType.StringType), new Field("fieldname", DataType.StringType)});
            DataSetBuilder builder = Algo.create("FieldPageQuery").createDataSetBuilder(rowMeta);
            String entityName = param.getCustomParam("paramEntityName");
            for (IDataEntityProperty prop : MetadataServiceHelper.getDataEntityType(entityName).getAllFields().values()) {
                // Single and multi base-data fields both count as base data.
                boolean baseData = prop instanceof BasedataProp || prop instanceof MulBasedataProp;
                // The primary key is never listed. A field is kept only if its kind matches the
                // one requested and, for base data with a type list, its base entity is in that
                // list.
                if (prop instanceof PKFieldProp || baseData != showBaseData
                        || baseData && targetBdTypes != null && !targetBdTypes.contains(((IBasedataField) prop).getBaseEntityId())) {
                    continue;
                }
                LocaleString caption = prop.getDisplayName();
                // The caption falls back to the field name when there is none, or none in the
                // current locale.
                builder.append(new Object[] {prop.getName(), caption == null || caption.getLocaleValue() == null ? prop.getName() : caption.getLocaleValue()});
            }
            DataSet fields = builder.build();
            // each filter of the list (on fieldid, or " 1 != 1") as "property cp value"
            for (QFilter filter : getQFilters()) {
                // The filter value is bound as a parameter named value rather than written into
                // the expression, e.g. "fieldid = value" with value supplied from the map.
                fields = fields.filter(filter.getProperty() + " " + filter.getCP() + " value", Collections.singletonMap("value", filter.getValue()));
            }
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(HRCS_FIELD_PAGE), null);
            Iterator<Row> rows = fields.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(HRCS_FIELD_PAGE);
                // The id joins field name and caption with "||", which the picker splits back
                // apart.
                dObj.set("id", row.getString("fieldid") + "||" + row.getString("fieldname"));
                dObj.set("fieldid", row.getString("fieldid"));
                dObj.set("fieldname", row.getString("fieldname"));
                col.add(dObj);
            }
            // The collection is set on the query result as well as returned.
            getQueryResult().setCollection(col);
            return col;
        }
    }
}
