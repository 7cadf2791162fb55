/*
 * Serves the rows of the hrcs_chooseapifield list from a JSON custom parameter rather than from a
 * database query. The list's data provider is swapped for ChooseFieldProviderImpl, which parses
 * the "fieldParam" list of maps and passes it to filterProp. filterProp runs the list's current
 * query filters over an in-memory Algo dataset and rewrites the list in place. The provider then
 * turns each surviving entry into a row and keeps only those inside the requested page window.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ApiFieldChooseListPlugin extends AbstractListPlugin {

	/**
	 * Form id used both as the bill form id of the list control and as the entity type of every
	 * row built in getData.
	 */
	private static String HRCS_CHOOSEAPIFIELD = "hrcs_chooseapifield";

	@Override
	public void initialize() {
		super.initialize();
		BillList bList = this.getControl("billlistap");
		bList.setBillFormId(HRCS_CHOOSEAPIFIELD);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Without this provider the list would load hrcs_chooseapifield from storage instead of
		// from the fieldParam custom parameter.
		args.setListDataProvider(new ChooseFieldProviderImpl());
	}

	/**
	 * 重写ListDataProvider
	 */
	class ChooseFieldProviderImpl extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			StringBuilder filterStr = new StringBuilder();
			// "1=1" keeps the expression valid when there are no filters; each QFilter is appended
			// after " and ", for example "1=1 and fieldid like ...".
			filterStr.append("1=1");
			// 添加列表查询过滤
			List<QFilter> filters = getQFilters();
			if (filters.size() > 0) {
				filters.forEach(it -> filterStr.append(" and ").append(it.toString()));
			}
			DynamicObjectCollection col =
				new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(HRCS_CHOOSEAPIFIELD), null);
			// fieldParam is expected to be a JSON array of objects carrying fieldKey and
			// fieldName.
			String fieldParam = (String)ApiFieldChooseListPlugin.this.getView().getFormShowParameter().getCustomParam("fieldParam");
			ArrayList<Map<String, Object>> fieldParamMap =
				(ArrayList<Map<String, Object>>)SerializationUtils.fromJsonStringToList(fieldParam, Map.class);
			// filterProp clears and refills fieldParamMap, so the loop below only sees entries
			// that pass the list filters.
			filterProp(fieldParamMap, filterStr.toString());
			for (int index = 0; index < fieldParamMap.size(); index++) {
				Map<String, Object> stringObjectMap = fieldParamMap.get(index);
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(HRCS_CHOOSEAPIFIELD);
				// id=字段编码|字段名称
				dObj.set("id", stringObjectMap.get("fieldKey") + "|" + stringObjectMap.get("fieldName"));
				dObj.set("fieldid", stringObjectMap.get("fieldKey"));
				dObj.set("fieldnametext", stringObjectMap.get("fieldName"));
				// Every entry is built, but only indexes in [start, start + limit) are added;
				// start 20 with limit 10 keeps indexes 20 to 29.
				if (index >= start && index < (start + limit)) {
					col.add(dObj);
				}
			}
			getQueryResult().setCollection(col);
			return col;
		}
	}

	/**
	 * 根据过滤条件过滤字段集合
	 */
	private void filterProp(List<Map<String, Object>> result, String filter) {
		// Maps fieldKey to column fieldid and fieldName to column fieldnametext, so filter text
		// written against the list's field names can run on the dataset.
		Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
		List<Field> permFields = new ArrayList<>(2);
		permFields.add(new Field("fieldid", DataType.StringType));
		permFields.add(new Field("fieldnametext", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		Iterator<Map<String, Object>> iterator = result.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> map = iterator.next();
			builder.append(new Object[] {map.get("fieldKey"), map.get("fieldName")});
		}
		DataSet dataset = builder.build();
		// Every "ftlike" in the filter text is changed to "like" before the dataset evaluates it.
		filter = filter.replace("ftlike", "like");
		dataset = dataset.filter(filter);
		// The caller's list is emptied and refilled in dataset order, so its contents are replaced
		// by the matching entries only.
		result.clear();
		Iterator<Row> filtedProps = dataset.iterator();
		while (filtedProps.hasNext()) {
			Row row = filtedProps.next();
			String fieldId = row.getString("fieldid");
			String fieldNum = row.getString("fieldnametext");
			Map<String, Object> map = new HashMap<>(2);
			map.put("fieldKey", fieldId);
			map.put("fieldName", fieldNum);
			result.add(map);
		}
	}
}
