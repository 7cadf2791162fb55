/*
 * Static helpers for the HR permission entity-control pages: they read entity metadata and
 * configuration tables through HRBaseServiceHelper to build field maps, permission-item maps, app
 * combo items and F7 filters, and they rewrite role-dimension rows. Forbid rules in
 * hrcs_entityforbid are read by the queryEntityForBidInfo overloads and feed buildFilterForF7,
 * getHRApps and queryExistedForBidInfo, which stores them as JSON in the page cache. App ids are
 * normalised to their master app id through getOriginAppId and getOriginAppIds, so combo values
 * and app sets compare on the same id. getDimRelRoles fills a caller-owned dimRoles map that
 * showDelTip passes to a modal, and deleteRoleRange removes matching entries in its own new
 * transaction.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.DimRoleInfoModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class EntityCtrlServiceHelper  {

	private static final Log LOG = LogFactory.getLog(EntityCtrlServiceHelper.class);

	/**
	 * Reads the entity's number and delegates, so the result maps each field_id to a pair of
	 * field_name and field_dataType.
	 */
	public static Map<String, Pair<String, String>> getEntityFieldMapFormula(DynamicObject entity) {
		String entityNum = entity.getString("number");
		return getEntityFieldMapFormula(entityNum);
	}

	public static Map<String, Pair<String, String>> getEntityFieldMapFormula(String entityNum) {
	    ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		// parsePropertyFormula gets fresh empty containers, so only its returned list shapes the
		// result.
		List<Map<String, String>> propertyList = customQuery.parsePropertyFormula(mainEntityType,
				new ArrayList<>(16), new HashMap<>(16));
		// A linked map keeps the order parsePropertyFormula returned; a repeated field_id
		// overwrites the value but keeps the position of its first occurrence.
		Map<String, Pair<String, String>> result = Maps.newLinkedHashMapWithExpectedSize(propertyList.size());
		for (Map<String, String> map : propertyList) {
			result.put(map.get("field_id"), Pair.of(map.get("field_name"), map.get("field_dataType")));
		}
		return result;
	}

	/**
	 * 支持自定义和表单模型取字段属性名称，前者从自定义表取，后者直接取分录单据的字段属性
	 */
	public static Map<String, String> getEntityFieldMap(DynamicObject entity) {
		String entityNum = entity.getString("number");
		//表单、报表 走自定义表
		if(checkModelType(entity)){
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
			DynamicObject ctrl = serviceHelper.queryOne("entryentity.propkey,entryentity.propname", new QFilter[]{new QFilter("entitytype", "=", entityNum)});
			if(null == ctrl) {
				// No control row for this entity gives an empty map rather than null.
				return new HashMap<>(16);
			}
			DynamicObjectCollection collection = ctrl.getDynamicObjectCollection("entryentity");
			// The toMap merge function returns its first argument, which is the value already in
			// the map, so on a duplicate propkey the earlier entry row wins.
			return collection.stream().collect(Collectors.toMap(row -> row.getString("propkey"), row -> row.getString("propname"), (newVal, oldVal) -> newVal));
		}
		ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
		try {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
			// parsePropertySub is given empty containers and a null argument, and its returned
			// list of field maps is all that is used.
			List<Map<String, String>> propertyList = customQuery.parsePropertySub(mainEntityType, new ArrayList<>(16),
					new HashMap<>(16), null, new ArrayList<>(10));
			Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(propertyList.size());
			propertyList.forEach((tempMap) -> {
				// The previous value returned by put is discarded, so on a duplicate field_id the
				// later entry wins, unlike the form branch above.
				String s = (String)((Map)fieldMap).put(tempMap.get("field_id"), tempMap.get("field_name"));
			});
			LOG.info("EntityCtrlServiceHelper,getEntityFieldMap result is {} ", fieldMap.toString());
			return fieldMap;
		} catch (KDException exception) {
			LOG.error("kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper.getEntityFieldMap error :{}", exception.getMessage());
			return new HashMap<>(16);
		}
	}

	/**
	 * The argument is matched against the id column of bos_entityobject, then the loaded modeltype
	 * is checked by the overload below.
	 */
	public static boolean checkModelType(String entityNumber){
		HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
		DynamicObject entityType = entityHelper.queryOriginalOne("modeltype", new QFilter("id","=",entityNumber));
		return checkModelType(entityType);
	}

	/**
	 * True only for the model types DynamicFormModel and ReportFormModel; every other value gives
	 * false.
	 */
	public static boolean checkModelType(DynamicObject entityType){
		String modelType = entityType.getString("modeltype");
		return HRStringUtils.equals(modelType,"DynamicFormModel") || HRStringUtils.equals(modelType,"ReportFormModel");
	}

	public static DataSet getRoles(long dimensionId) {
		// One algo key prefix is shared by all three queries of this method.
		String algoKeyPrefix = EntityCtrlServiceHelper.class.getClass().getName() + ".getRoles.";
		// 角色维度表
		HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
		QFilter filter = new QFilter("dimension", "=", dimensionId);
		DataSet rows = roleDimensionHelper.queryDataSet(algoKeyPrefix, "role.id", new QFilter[]{filter});
		// A copy is iterated so that rows itself stays unread and can still be used as the left
		// side of the join below.
		Iterator<Row> iterator = rows.copy().iterator();
		Set<String> roleIds = new HashSet<>();
		while (iterator.hasNext()) {
			Row next = iterator.next();
			roleIds.add(next.getString("role.id"));
		}

		// 角色表
		HRBaseServiceHelper hrcsRoleRoleHelper = new HRBaseServiceHelper("hrcs_role");
		// The role ids gathered from hrcs_roledimension restrict both following role queries.
		QFilter filter1 = new QFilter("id", "in", roleIds);
		DataSet rows1 = hrcsRoleRoleHelper.queryDataSet(algoKeyPrefix,
				"id,rolegrp,property,isintersection",
				new QFilter[]{filter1});

		// The join on role.id keeps role.id from the dimension rows and adds rolegrp, property and
		// isintersection from hrcs_role.
		DataSet roleJoin = rows
				.join(rows1)
				.on("role.id", "id")
				.select(new String[]{"role.id"}, new String[]{"rolegrp", "property", "isintersection"})
				.finish();

		// 系统模块电子角色表
		HRBaseServiceHelper permRoleHelper = new HRBaseServiceHelper("perm_role");
		QFilter filter2 = new QFilter("id", "in", roleIds);
		DataSet rows2 = permRoleHelper.queryDataSet(algoKeyPrefix, "id,number,name,roletype,group,enable", new QFilter[]{filter2});

		// The second join on role.id attaches the perm_role columns, giving rows of rolegrp,
		// property, isintersection, id, number, name, roletype, group and enable.
		return roleJoin
				.join(rows2)
				.on("role.id", "id")
				.select(
						new String[]{"rolegrp", "property", "isintersection"},
						new String[]{"id",
								"number",
								"name",
								"roletype",
								"group",
								"enable"}
				)
				.finish();
	}

	public static Map<String, String> queryEntityPermItems(DynamicObject entity) {
		return queryEntityPermItems(entity.getString("number"));
	}

	/**
	 * Maps permission item number to name for every perm_functionperm row of the entity; rows
	 * without a permitem are skipped and a repeated number keeps the last name.
	 */
	public static Map<String, String> queryEntityPermItems(String entityNum) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
		QFilter filter = new QFilter("entitytype.number", "=", entityNum);
		DynamicObject[] dys = serviceHelper.query("permitem", new QFilter[]{filter});
		Map<String, String> res = new HashMap<>(dys.length);
		DynamicObject permItem;
		for (DynamicObject dy : dys) {
			permItem = dy.getDynamicObject("permitem");
			if (permItem != null) {
				res.put(permItem.getString("number"), permItem.getString("name"));
			}
		}
		return res;
	}

	/**
	 * Same query as queryEntityPermItems, but the key joins id and number with '#', so item id 123
	 * with number view yields key 123#view.
	 */
	public static Map<String, String> queryEntityPermItemIdNum(DynamicObject entity) {
		String entityNum = entity.getString("number");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
		QFilter filter = new QFilter("entitytype.number", "=", entityNum);
		DynamicObject[] dys = serviceHelper.query("permitem", new QFilter[]{filter});
		Map<String, String> res = new HashMap<>(dys.length);
		DynamicObject permItem;
		for (DynamicObject dy : dys) {
			permItem = dy.getDynamicObject("permitem");
			if (permItem != null) {
				res.put(permItem.getString("id")+"#"+permItem.getString("number"), permItem.getString("name"));
			}
		}
		return res;
	}

	/**
	 * Builds combo items whose values are master app ids: first the entity's own app, then each
	 * other app linked to the entity in perm_bizobjapp, each skipped when forbidden.
	 */
	public static List<ComboItem> setAppComboForPerm(DynamicObject entityType, Map<String, List<String>> forBidAppEntity, Set<String> forBidApps) {
		DynamicObject bizApp = entityType.getDynamicObject("bizappid");
		String bizAppId = bizApp.getString("id");
		// 通过轻应用id找到对应的原始轻应用id
		bizAppId = getOriginAppId(bizAppId);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");
		String entityTypeId = entityType.getString("id");
		QFilter filter = new QFilter("bizobj", "=", entityTypeId);
		DynamicObject[] bizObjApps = serviceHelper.query("bizapp", new QFilter[]{filter});
		// One extra slot for the entity's own app item.
		List<ComboItem> data = new ArrayList<>(bizObjApps.length + 1);

		// 过滤掉禁用的轻应用
		if (!forBidApps.contains(bizAppId) && (forBidAppEntity.get(bizAppId) == null || !forBidAppEntity.get(bizAppId).contains(entityTypeId))) {
			data.add(new ComboItem(new LocaleString(bizApp.getString("name")), bizAppId));
		}
		for (DynamicObject bizObjApp : bizObjApps) {
			DynamicObject app = bizObjApp.getDynamicObject("bizapp");
			String appId = app.getString("id");
			// 下拉项的值取原始轻应用的id
			if (!forBidApps.contains(appId) && !bizAppId.equals(appId) && (forBidAppEntity.get(appId) == null
					|| !forBidAppEntity.get(appId).contains(entityTypeId))) {
				data.add(new ComboItem(new LocaleString(app.getString("name")), getOriginAppId(appId)));
			}
		}
		return data;
	}

	/**
	 * 通过轻应用id，找到对应的原始轻应用id
	 * 如果原始轻应用id不存在，返回自己
	 * @param extAppId 轻应用id
	 * @return 原始轻应用id
	 */
	private static String getOriginAppId(String extAppId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
		// The app row is loaded by id; a non-empty masterid replaces the given id, otherwise the
		// given id is returned unchanged.
		DynamicObject dynamicObject = serviceHelper.queryOne("id,masterid", extAppId);
		return HRStringUtils.isNotEmpty(dynamicObject.getString("masterid")) ? dynamicObject.getString("masterid") : extAppId;
	}

	/**
	 * Collects the entity's own app and every linked app from perm_bizobjapp, then converts them
	 * all to master ids, so several extension apps of one master collapse into one element.
	 */
	public static Set<String> getEntityRelatedApps(DynamicObject entityType) {
		DynamicObject bizApp = entityType.getDynamicObject("bizappid");
		String bizAppId = bizApp.getString("id");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");
		QFilter filter = new QFilter("bizobj", "=", entityType.getString("id"));
		// The own app is excluded in the query because it is added to the set directly.
		QFilter qFilter = filter.and(new QFilter("bizapp", "not in", bizAppId));
		DynamicObject[] bizObjApps = serviceHelper.query("bizapp", new QFilter[]{
				qFilter
		});
		Set<String> ret = new HashSet<>(16);
		ret.add(bizAppId);
		for (DynamicObject bizObjApp : bizObjApps) {
			DynamicObject app = bizObjApp.getDynamicObject("bizapp");
			// Linked apps with a null id are not added.
			if (app.getString("id") != null) {
				ret.add(app.getString("id"));
			}
		}
		// 返回的是原始轻应用id的set
		return getOriginAppIds(ret);
	}

	/**
	 * 根据轻应用id的集合，返回原始轻应用id的set
	 */
	private static Set<String> getOriginAppIds(Set<String> appIds) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
		// Only ids found in bos_devportal_bizapp produce output, so an unknown app id drops out of
		// the result.
		DynamicObject[] dynamicObjects = serviceHelper.query("id,masterid", new QFilter[]{new QFilter("id", "in", appIds)});
		Set<String> originAppIds = new HashSet<>(dynamicObjects.length);
		String id, masterId;
		for (DynamicObject app : dynamicObjects){
			id = app.getString("id");
			masterId = app.getString("masterid");
			if(HRStringUtils.isNotEmpty(masterId)){
				originAppIds.add(masterId);
			}else {
				originAppIds.add(id);
			}
		}
		return originAppIds;
	}

	/**
	 * Restricts F7 choices to entities of HR cloud apps that are not templates and whose number is
	 * not forbidden by a type 1 rule.
	 */
	public static QFilter buildFilterForF7(boolean filterForBidApp){
		// 禁止对实体授权
		Set<String> entities = new HashSet<>(16);
		// Passing null for the app and app-entity targets makes queryEntityForBidInfo skip rule
		// types 2 and 3.
		queryEntityForBidInfo(entities, null, null);
		return new QFilter("bizappid.id", "in", getHRApps(filterForBidApp)).and("istemplate", "=", "0").and("number", "not in", entities);
	}

	public static Set<String> getHRApps(boolean filterForBidApp) {
		// 获取HR云中所有的轻应用，并去重
		Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
		HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
		QFilter filter = new QFilter("bizcloud.id", "in", allHRCloudId);
		DynamicObject[] apps = appHelper.query("id", new QFilter[]{filter});

		Set<String> appIds = Arrays.stream(apps).map(it -> it.getString("id")).collect(Collectors.toSet());
		if (filterForBidApp) {
			Set<String> forBidAppIds = new HashSet<>(16);
			// Apps forbidden by a type 2 rule are removed when filterForBidApp is true.
			queryEntityForBidInfo(null, forBidAppIds, null);
			appIds.removeAll(forBidAppIds);
		}

		return appIds;
	}

	/**
	 * 获取已经禁止对实体授权的实体、应用、应用与实体三种定义
	 * @param entities 存放禁止授权的实体编码
	 * @param apps 存放禁止授权的应用id
	 * @param appEntity 存放应用下禁止授权的实体编码
	 */
	public static void queryEntityForBidInfo(Set<String> entities, Set<String> apps, Map<String, List<String>> appEntity) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
		// Every hrcs_entityforbid row is read on each call, since the filter array is empty.
		DynamicObject[] dys = serviceHelper.queryOriginalArray("id,entitytypeid,app,forbidtype", new QFilter[0]);
		String forBidType;
		String entityNum;
		String appId;
		for (DynamicObject dy : dys) {
			forBidType = dy.getString("forbidtype");
			entityNum = dy.getString("entitytypeid");
			appId = dy.getString("app");

			// Rule type 1 fills entities, 2 fills apps, 3 appends an entity number under its app
			// id; other types are ignored and a null target skips its type.
			switch (forBidType) {
				case "1":
					if (entities != null && HRStringUtils.isNotEmpty(entityNum)) {
						entities.add(entityNum);
					}
					break;
				case "2":
					if (apps != null && HRStringUtils.isNotEmpty(appId)) {
						apps.add(appId);
					}
					break;
				case "3":
					if (appEntity != null && HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityNum)) {
						// 计算应用下禁止授权的实体列表
						List<String> entityList = appEntity.computeIfAbsent(appId, k -> new ArrayList<>(16));
						entityList.add(entityNum);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 查询禁用信息并存入页面缓存中
	 */
	public static void queryExistedForBidInfo(IFormView view) {
		// Collects all five forbid categories and serialises each into the page cache under a
		// fixed key, so readers must use the same key names.
		List<String> entityNums = Lists.newArrayListWithExpectedSize(10);
		List<String> apps = Lists.newArrayListWithExpectedSize(10);
		Map<String, List<String>> appEntity = Maps.newHashMapWithExpectedSize(16);
		Map<String, List<String>> entityPerm = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<String, List<String>>> appEntityPerm = Maps.newHashMapWithExpectedSize(16);
		queryEntityForBidInfo(entityNums, apps, appEntity, entityPerm, appEntityPerm);

		// 缓存已禁用信息
		IPageCache pageCache = view.getPageCache();
		pageCache.put("entityNums", SerializationUtils.toJsonString(entityNums));
		pageCache.put("apps", SerializationUtils.toJsonString(apps));
		pageCache.put("appEntity", SerializationUtils.toJsonString(appEntity));
		pageCache.put("entityPerm", SerializationUtils.toJsonString(entityPerm));
		pageCache.put("appEntityPerm", SerializationUtils.toJsonString(appEntityPerm));
	}

	/**
	 * Extends the three-target overload with rule types 4 and 5; entityPerm and appEntityPerm have
	 * no null check and must be passed non-null.
	 */
	public static void queryEntityForBidInfo(
			List<String> entities, List<String> apps, Map<String, List<String>> appEntity,
			Map<String, List<String>> entityPerm, Map<String, Map<String, List<String>>> appEntityPerm) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
		DynamicObject[] dys = serviceHelper.queryOriginalArray("id,entitytypeid,app,permitem,forbidtype", new QFilter[0]);
        String forBidType;
        String entityNum;
        String appId;
        String permItemId;
        boolean entityNotEmpty;
        boolean appNotEmpty;
        boolean permNotEmpty;
		for (DynamicObject dy : dys) {
			forBidType = dy.getString("forbidtype");
			entityNum = dy.getString("entitytypeid");
			appId = dy.getString("app");
            permItemId = dy.getString("permitem");
            // Emptiness is computed once per row and reused by every case below.
            entityNotEmpty = HRStringUtils.isNotEmpty(entityNum);
            appNotEmpty = HRStringUtils.isNotEmpty(appId);
            permNotEmpty = HRStringUtils.isNotEmpty(permItemId);
			switch (forBidType) {
				case "1":
					if (entities != null && entityNotEmpty) {
						entities.add(entityNum);
					}
					break;
				case "2":
					if (apps != null && appNotEmpty) {
						apps.add(appId);
					}
					break;
				case "3":
					if (appEntity != null && appNotEmpty && entityNotEmpty) {
						// 计算应用下禁止授权的实体列表
						List<String> entityList = appEntity.computeIfAbsent(appId, k -> Lists.newArrayListWithExpectedSize(16));
						entityList.add(entityNum);						
					}
					break;
				case "4":
					// Type 4 groups permission item ids by entity number, for example rows (E, P1)
					// and (E, P2) give E to [P1, P2].
					if (entityNotEmpty && permNotEmpty) {
                        List<String> permItemList = entityPerm.computeIfAbsent(entityNum, key -> Lists.newArrayListWithExpectedSize(10));
						permItemList.add(permItemId);
					}
					break;
				case "5":
					// Type 5 nests by app then entity, so rows (A, E, P1) and (A, E, P2) give A to
					// E to [P1, P2].
					if (appNotEmpty && entityNotEmpty && permNotEmpty) {
                        Map<String, List<String>> entityPermMap = appEntityPerm.computeIfAbsent(appId, key -> Maps.newHashMapWithExpectedSize(16));
						List<String> permItemList = entityPermMap.computeIfAbsent(entityNum, key -> new ArrayList<>(10));
						permItemList.add(permItemId);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 获取某轻应用下所有禁止授权的实体
	 */
	public static void getAllForBidEntityInApp(Set<String> entities, Map<String, List<String>> appEntity, String appId) {
		// Does nothing when the app has no forbidden entities; entities must be non-null and
		// receives the app's list.
		if (appEntity.get(appId) != null) {
			entities.addAll(appEntity.get(appId));
		}
	}

	/**
	 * Filters entities to numbers that appear in perm_functionperm, computing the set once per
	 * page and reusing it from the cache afterwards, so rows added later are not seen by that
	 * page.
	 */
	public static QFilter filterNoPermEntity(IFormView view) {
		String entityNumsStr = view.getPageCache().get("hasPermEntityNums");
		Set<String> entityNums;
		if (null == entityNumsStr) {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
			DynamicObject[] query = serviceHelper.queryOriginalArray("entitytype.number", new QFilter[]{});
			// Rows with an empty entity number are dropped before collecting.
			entityNums = Arrays.stream(query).filter(it -> HRStringUtils.isNotEmpty(it.getString("entitytype.number"))).map(it -> it.getString("entitytype.number")).collect(Collectors.toSet());

			view.getPageCache().put("hasPermEntityNums", SerializationUtils.toJsonString(entityNums));
		} else {
			// Deserialised as a raw Set of the numbers cached on the first call.
			entityNums = SerializationUtils.fromJsonString(entityNumsStr, Set.class);
		}
		return new QFilter("number", "in", entityNums);
	}

	/**
	 * Wraps each element in single quotes and separates them by commas, so [1, 2] gives ('1','2')
	 * and an empty list gives ().
	 */
	public static StringBuilder collectionToString(List<String> list) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append('(');
		String id;
		for (int i = 0; i < list.size(); i++) {
			id = list.get(i);
			stringBuilder.append('\'').append(id).append('\'');
			if (i != list.size() - 1) {
				stringBuilder.append(',');
			}
		}
		return stringBuilder.append(')');
	}

	/**
	 * An entity-specific function id from allEntitySpecFunc takes precedence; otherwise the app's
	 * function id from HRBuCaServiceHelper is used, returned in string form.
	 */
	public static String getBuCaFuncFromDB(String entityNumber, String appId, Map<String, Long> allEntitySpecFunc) {
		Long buCaFunc = allEntitySpecFunc.get(entityNumber);
		if (buCaFunc != null) {
			return String.valueOf(buCaFunc);
		} else {
			return String.valueOf(HRBuCaServiceHelper.getAppFuncId(appId));
		}
	}

	/**
	 * 获取选中实体的维度关联的角色
	 */
	public static List<DimRoleInfoModel> getDimRelRoles(DynamicObject entity, DynamicObjectCollection collection, int[] selectRows, Map<Long, List<String>> dimRoles, String buId) {
		HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
		List<DimRoleInfoModel> dimRoleInfoList = Lists.newArrayListWithExpectedSize(10);
		List<String> existRoleIds = Lists.newArrayListWithExpectedSize(10);
		long dimensionId;
		// selectRows are indexes into collection.
		for (int selectRow : selectRows) {
			DynamicObject dimension = collection.get(selectRow).getDynamicObject("dimension");
			if(null != dimension) {
				dimensionId = dimension.getLong("id");
				List<String> roleIds = dimRoles.get(dimensionId);
				Set<String> roles = queryDimRoleIds(entity, dimensionId, roleDimHelper);
				if(roleIds == null){
					dimRoles.put(dimensionId, new ArrayList<>(roles));
				}else {
					// Earlier role ids for the same dimension are merged in, so dimRoles
					// accumulates and those roles also get delete models.
					roles.addAll(roleIds);
					dimRoles.put(dimensionId, new ArrayList<>(roles));
				}

				if (!CollectionUtils.isEmpty(roles)) {
					for (String roleId : roles) {
						// A role shared by two selected dimensions gets one model only, carrying
						// the first dimension's id.
						if (existRoleIds.contains(roleId)) {
							continue;
						}
						// 只可能是删除
						DimRoleInfoModel dimRoleInfoModel = new DimRoleInfoModel(roleId, Long.parseLong(buId),
								dimensionId, "delete");
						dimRoleInfoList.add(dimRoleInfoModel);
						existRoleIds.add(roleId);
					}
				}
			}
		}
		return dimRoleInfoList;
	}

	private static Set<String> queryDimRoleIds(DynamicObject entity, long dimensionId, HRBaseServiceHelper roleDimHelper) {
		// Matches role-dimension rows of this dimension whose entry points to the entity id and is
		// enabled.
		QFilter filter = new QFilter("dimension.id", "=", dimensionId).and("entry.entitytype.id", "=", entity.getString("id")).and(new QFilter("entry.enable", "=", true));
		DynamicObject[] roleDims = roleDimHelper.query("id,role.id", new QFilter[]{filter});
		return Arrays.stream(roleDims).map(it -> it.getString("role.id")).collect(Collectors.toSet());
	}

	/**
	 * 显示待删除的维度映射列表
	 */
	public static void showDelTip(Map<Long, List<String>> dimRoles, IFormView view, IFormPlugin formPlugin) {
		// Opens the deletion tip as a modal with dimRoles as a custom parameter; closing it calls
		// back formPlugin with the key delete_confirm.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("hrcs_entitycrl_del_tip");
		parameter.setCustomParam("dimRoles", dimRoles);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(formPlugin, "delete_confirm"));
		view.showForm(parameter);
	}

	/**
	 * 获取所有电子角色id
	 */
	public static Set<String> queryPermRoleIds() {
		// Returns the id of every perm_role row.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
		DynamicObject[] ids = serviceHelper.query("id", new QFilter[0]);
		return Arrays.stream(ids).map(it -> it.getString("id")).collect(Collectors.toSet());
	}

	/**
	 * 删除对应角色实体授权范围，不收集受影响的角色信息
	 */
	public static boolean deleteRoleRange(HRBaseServiceHelper roleDimHelper, long dimensionId, String entityNum, String propKey, Long buId, IFormView view, BeforeDoOperationEventArgs args) {
		// Delegates with a throwaway list, so affected role information is discarded.
		return deleteRoleRange(roleDimHelper, dimensionId, entityNum, propKey, buId, view, args, Lists.newArrayListWithExpectedSize(0));
	}

	/**
	 * 删除对应角色实体授权范围
	 * @param effectDimRoleInfoModelList 存放受影响的角色维度信息
	 */
	public static boolean deleteRoleRange(HRBaseServiceHelper roleDimHelper, long dimensionId, String entityNum, String propKey, Long buId, IFormView view, BeforeDoOperationEventArgs args, List<DimRoleInfoModel> effectDimRoleInfoModelList) {
		// requiresNew gives this delete its own transaction, so marking rollback here undoes only
		// these writes and not the caller's transaction.
		try(TXHandle txHandle = TX.requiresNew()){
			try {
				// Selects role-dimension rows of this dimension and function whose entries include
				// the entity and property key.
				QFilter filter = new QFilter("dimension.id", "=", dimensionId).and("bucafunc.id","=",buId).and("entry.entitytype", "=", entityNum).and("entry.propkey", "=", propKey);
				DynamicObject[] roleDims = roleDimHelper.query("id,role.id,entry.entitytype,entry.propkey", new QFilter[]{filter});
				List<String> toDeleteDimGrps = new ArrayList<>(16);
				List<Object> toDeleteRoleDims = new ArrayList<>(16);
				List<DynamicObject> toUpdateRoleDims = new ArrayList<>(16);
				String roleId;
				List<DimRoleInfoModel> curEffectDimRoleInfoModelList = new ArrayList<>(16);
				for (DynamicObject roleDim : roleDims) {
					// 删除该实体和字段
					DynamicObjectCollection entry = roleDim.getDynamicObjectCollection("entry");
					// Entries with no entity type are removed as well as the matching entity and
					// property entry.
					entry.removeIf(it -> null == it.getDynamicObject("entitytype") || (it.getString("entitytype.number").equals(entityNum) && it.get("propkey").equals(propKey)));
					roleId = roleDim.getString("role.id");
					DimRoleInfoModel dimRoleInfoModel = new DimRoleInfoModel();
					dimRoleInfoModel.setBuId(buId);
					dimRoleInfoModel.setDimensionId(dimensionId);
					dimRoleInfoModel.setRoleId(roleId);
					dimRoleInfoModel.setOpType("delete");
					// Rows that still have entries are updated; rows left empty are deleted whole.
					if(entry.size() > 0) {
						toUpdateRoleDims.add(roleDim);
					}else {
						toDeleteDimGrps.add(roleId);
						toDeleteRoleDims.add(roleDim.get("id"));
					}
					// Every matched row, updated or deleted, yields one delete model.
					curEffectDimRoleInfoModelList.add(dimRoleInfoModel);
				}

				roleDimHelper.update(toUpdateRoleDims.toArray(new DynamicObject[0]));
				roleDimHelper.delete(toDeleteRoleDims.toArray());
				// The caller's list is extended only after both writes succeed, so a failure
				// leaves it unchanged.
				effectDimRoleInfoModelList.addAll(curEffectDimRoleInfoModelList);
				return true;
			} catch (Exception e) {
				// When operation args are given, the operation is cancelled; view must be non-null
				// because the error notification is shown on it.
				if (args != null) {
					args.setCancel(true);
				}

				LOG.error("删除维度映射失败," + e.getMessage(), e);
				txHandle.markRollback();
				view.showErrorNotification(ResManager.loadKDString("删除维度映射失败。","EntityCtrlServiceHelper_01", "hrmp-hrcs-business",new Object[0]));
				return false;
			}
		}
	}

	/**
	 * 获取应用的权限树排序，未配置时返回null
	 */
	public static Map<String, Integer> getPermTreeSeq(String appId) {
		// Returns entity number to tree index for the app, or null when no row is configured, so
		// callers can tell unconfigured from empty.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entitytreecfg");
		QFilter filter = new QFilter("appid", "=", appId);
		DynamicObject[] dys = serviceHelper.queryOriginalArray("number,index", new QFilter[]{filter}, "index asc");
		if (dys.length <= 0) {
			return null;
		} else {
			Map<String, Integer> ret = new HashMap<>(dys.length);
			for (DynamicObject dy : dys) {
				// The query is sorted by index, but the HashMap does not keep that order, so
				// callers sort by the stored index values.
				ret.put(dy.getString("number"), dy.getInt("index"));
			}

			return ret;
		}
	}
}
