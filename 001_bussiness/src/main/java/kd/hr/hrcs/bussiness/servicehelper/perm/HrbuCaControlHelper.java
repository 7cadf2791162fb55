/*
 * Gathers HR business functions and their app bindings for permission forms. getBusinessFunction
 * resolves a role's apps through getAppId and builds the function list through getHRBuCaFuncList
 * and getHRBuCaFuncByAppId. When asked to load from the database, it also stores the role's
 * assigned business units in the form's page cache as JSON, grouped by key. getHRBuCaFuncByAppId
 * left-joins enabled functions with app business types, so each function id maps to its name,
 * description and a set of app ids. getAllHRBuCaFuncMap narrows that map to the function numbers
 * listed in one configuration row, and the remaining methods answer entity-to-app and
 * app-to-function lookups.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

public class HrbuCaControlHelper {
   public static final String HBSS_APPBUSINESSTYPE = "hbss_appbusinesstype";
   private static final Log LOGGER = LogFactory.getLog(HrbuCaControlHelper.class);

   /**
    * The function list is only checked for emptiness and logged. The page cache is written only
    * when roleId is non-empty, loadFromDb is true and the role has at least one hrcs_rolebu row.
    */
   public static void getBusinessFunction(String roleId, IFormView view, boolean loadFromDb) {
      Set<String> appIds = getAppId(roleId);
      List<Map<String, String>> businessList = getHRBuCaFuncList(appIds);
      // Because the left join keeps every enabled function, this list is empty only when no
      // hbss_hrbucafunc row is enabled, whatever apps the role has.
      if (CollectionUtils.isEmpty(businessList)) {
         return;
      }
      IPageCache pageCache = view.getPageCache();
      if (HRStringUtils.isNotEmpty(roleId) && loadFromDb){
         Map<String, List<Map<String, Object>>> assignedBuMap = Maps.newHashMapWithExpectedSize(16);
         HRBaseServiceHelper hrRoleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
         queryBuAssignedForRole(roleId, hrRoleBuHelper, assignedBuMap);
         Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
         // Each group of rows becomes one JSON string under its key, so the whole grouping fits
         // the String-to-String map handed to the page cache.
         assignedBuMap.forEach((key, value) -> {
            String previousValue = pageBuCacheMap.put(key, SerializationUtils.toJsonString(value));
         });
         if (!CollectionUtils.isEmpty(pageBuCacheMap)){
            pageCache.put(pageBuCacheMap);
         }
      }
      LOGGER.info("createBusinessFunction businessList {}", businessList);
   }

   /**
    * 查询当前角色已经分配过的业务组织
    */
   private static void queryBuAssignedForRole(Object roleId, HRBaseServiceHelper hrRoleBuHelper, Map<String, List<Map<String, Object>>> buMutiMap) {
      // Reads every hrcs_rolebu row of the role and appends one map per row, holding org,
      // containssub and the key, to the list under that key in the caller's map. Rows with the
      // same hrbucafunc therefore end up in one list.
      DataSet hrbus = null;
      QFilter[] filters = new QFilter[] {new QFilter("role", "=", roleId)};
      // The DataSet is closed in finally even when iteration throws. If the query itself fails,
      // hrbus is still null when it is handed to the close helper.
      try{
         hrbus  = hrRoleBuHelper.queryDataSet("hr.hbss.createBusinessFunction.rolebu",
               "id,org,containssub,hrbucafunc",
               filters);
         while (hrbus.hasNext()){
            Row row = hrbus.next();
            String buKey = row.getString("hrbucafunc")+"@"+row.getString("hrbucafunc");
            Map<String, Object> buMap = new HashMap<>(3);
            buMap.put("org", row.getString("org"));
            buMap.put("containssub", row.get("containssub"));
            buMap.put("hrbuca", buKey);
            buMutiMap.computeIfAbsent(buKey,
                  key -> new ArrayList<>(16)).add(buMap);
         }
      }
      finally {
         // 关闭dataSet
         PermCommonUtil.closeDataSet(hrbus);
      }

   }

   /**
    * 角色绑定应用
    * 通过角色id查询关联的应用
     *
     * @param roleId 角色Id
     * @return 当前角色所有关联的应用
     */
    public static Set<String> getAppId(String roleId) {
      HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_roleperm");// perm_roleperm(角色关联应用)

      QFilter[] filters = new QFilter[] {
            new QFilter("roleid", "=", roleId) // 角色id过滤
      };

      // 获取所有的appId
      Set<String> appIdSet = Sets.newHashSetWithExpectedSize(16);
      // Reads a single perm_roleperm row for the role. When there is none, an empty set is
      // returned, which later means no app filter in getHRBuCaFuncByAppId.
      DynamicObject rolePerm = helper.queryOne("roleperm.bizapp", filters);
      if (rolePerm == null) {
         return Sets.newHashSet();
      }
      DynamicObjectCollection rolePermDetailColl = rolePerm.getDynamicObjectCollection("roleperm");
      for (DynamicObject detail : rolePermDetailColl) {
         // Adds one entry per bound app; repeated apps collapse in the set.
         String appId = detail.getString("bizapp.id");
         appIdSet.add(appId);
      }
      return appIdSet;

   }

   public static List<Map<String, String>> getHRBuCaFuncList(Set<String> appIds) {
      Map<String, Map<String, Object>> hrBuCaFunc = getHRBuCaFuncByAppId(appIds);
      List<Map<String, String>> businessList = new ArrayList<>(16);
      hrBuCaFunc.entrySet()
         .forEach(appBusinessType -> {
            // Copies the first app id the set yields as a single appId string. With several apps,
            // which one comes first follows HashSet iteration order, so it is not fixed. A
            // function with no app gets a map without an appId key.
            Map<String, Object> value = appBusinessType.getValue();
               Map<String, String> businessMap = Maps.newHashMapWithExpectedSize(3);
               businessMap.put("buCaFuncId", (String) value.get("buCaFuncId"));
               businessMap.put("name", (String) value.get("name"));
               Set<String> appSet = (Set<String>) value.get("appId");
               if (!CollectionUtils.isEmpty(appSet)) {
                  String appId = appSet.stream().findFirst().get();
                  if (HRStringUtils.isEmpty(appId)){
                     // This return ends only the lambda call, so just this function is left out of
                     // the list.
                     return;
                  }
                  businessMap.put("appId", appId);

               }
               businessList.add(businessMap);
            });
      return businessList;
   }

   /**
    * 根据应用id集合获得hrbucafun映射
    * @param appIds 应用id集合
    * @return hrbucafun映射
    */
   public static Map<String, Map<String, Object>> getHRBuCaFuncByAppId(Set<String> appIds) {
      // The enable, status and optional app filters apply only to the app business type side of
      // the join; the function side below is filtered by enable alone.
      List<QFilter> filterList = Lists.newArrayListWithExpectedSize(3);
      filterList.add(new QFilter("enable", "=", "1"));
      filterList.add(new QFilter("status", "=", "C"));
      // Null or empty appIds add no app filter, so every enabled binding with status "C" is
      // considered.
      if (!CollectionUtils.isEmpty(appIds)) {
         filterList.add(new QFilter("app", "in", appIds));
      }
      HRBaseServiceHelper buFuncHelper = new HRBaseServiceHelper("hbss_hrbucafunc");// hbss_hrbucafunc(Biz-hr业务功能)
      HRBaseServiceHelper helper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);// hbss_appbusinesstype(应用控制业务类型)

      Map<String, Map<String, Object>> hrBuCaFuncMap = new HashMap<>(16);
      // 先获取所有的hr业务功能
      try(DataSet allHrBuFuncs = buFuncHelper.queryDataSet("algoKey_hbss_hrbucafunc",
         "id hrBuCaFuncId,name,description",
         new QFilter[]{new QFilter("enable", "=", "1")});
         // 根据业务功能id，找关联的应用id
         DataSet hrBuFuncsWithApp= helper.queryDataSet("algoKey_hbss_appbusinesstype",
            "app.id appId,businesstype.controlfuntype.id controlfuntypeId",
            filterList.toArray(new QFilter[0]));) {
         // 左连接这两个表查询，不然查询两次
         DataSet finalDataSet = allHrBuFuncs.leftJoin(hrBuFuncsWithApp)
            .on("hrBuCaFuncId", "controlfuntypeId")
            .select(new String[]{"hrBuCaFuncId", "name", "description"}, new String[]{"appId"})
            .finish();
         // After the left join every enabled function appears at least once, and a function bound
         // to k apps yields k rows that are folded into one entry. Example: function F bound to
         // apps A and B gives rows (F,A) and (F,B), and one entry whose appId is {A,B}.
         while (finalDataSet.hasNext()) {
            Row row = finalDataSet.next();
            String buCaFuncId = row.getString("hrBuCaFuncId");
            // A fresh set is made for every row, but it is kept only when the function is first
            // seen; otherwise the stored set replaces it.
            Set<String> appSet = Sets.newHashSetWithExpectedSize(16);
            Map<String, Object> businessMap = hrBuCaFuncMap.get(buCaFuncId);
            if (businessMap == null) {
               // 如果map中还没有，创建业务功能map放入hrBuCaFuncMap
               businessMap = Maps.newHashMapWithExpectedSize(3);
               businessMap.put("buCaFuncId", buCaFuncId);
               businessMap.put("name", row.getString("name"));
               businessMap.put("description", row.getString("description"));
               businessMap.put("appId", appSet);
               hrBuCaFuncMap.put(buCaFuncId, businessMap);
            } else {
               // 取出已放入hrBuCaFuncMap的appSet，修改的是同一对象，内容变化会反映到map中
               appSet = (Set<String>) businessMap.get("appId");
            }
            // 应用id缓存set集合
            String appId = row.getString("appId");
            // Rows with no matching binding carry an empty appId and only register the function.
            if (!HRStringUtils.isEmpty(appId)) {
               appSet.add(row.getString("appId"));
            }
         }
      }
      return hrBuCaFuncMap;
   }

   public static Map<String, Map<String, Object>> getHRBuCaFuncMapByAppId(Set<String> appIds) {
      return getHRBuCaFuncByAppId(appIds);
   }

   /**
    * 所有hrbucafun映射,包括无应用的
    * @return hrbucafun映射
    */
   public static Map<String, Map<String, Object>> getAllHRBuCaFuncMap() {
      // Passing null drops the app filter, so this map holds every enabled function with all of
      // its bindings that pass the enable and status filters.
      Map<String, Map<String, Object>> hrBuCaFuncMapWithApp = getHRBuCaFuncMapByAppId(null);
      HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_hrbucafunc");// hbss_hrbucafunc(Biz-hr业务功能)
      // 从id = 618的数据中获取要的业务功能number，逗号分隔
      DynamicObject deployBus = helper.queryOriginalOne("number", 618L);
      String[] deployBuIdArr = deployBus.getString("number").split(",");
      DynamicObject[] buFuncArr = helper.query("id,name,description", new QFilter[]{new QFilter("number", "in", deployBuIdArr)});

      Map<String, Map<String, Object>> allHRBuCaFuncMap = new HashMap<>();
      for (DynamicObject buFunc : buFuncArr) {
         String buCaFuncId = buFunc.getString("id");
         Map<String, Object> buCaFunc = hrBuCaFuncMapWithApp.get(buCaFuncId);
         // Since the app map holds every enabled function, a listed function is missing there only
         // when it is not enabled. It still gets an entry, but with only name and description, and
         // no buCaFuncId or appId keys.
         if (buCaFunc == null) {
            Map<String, Object> temp = new HashMap<>(1);
            temp.put("name", buFunc.getString("name"));
            temp.put("description", buFunc.getString("description"));
            allHRBuCaFuncMap.put(buCaFuncId, temp);
         } else {
            allHRBuCaFuncMap.put(buCaFuncId, buCaFunc);
         }
      }
      return allHRBuCaFuncMap;
   }

   public static Map<String, HashSet<String>> querySpecEntityApp(Set<String> entitySet) {
      HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");// bos_entityobject(实体类型)
      // 查询的实体本身的应用id
      QFilter filter = new QFilter("id", "in", entitySet);
      // Each entity found by id starts with a set holding its own bizappid. Entities missing here
      // are added below only if a binding row exists.
      Map<String, HashSet<String>> entityApp = entityHelper.queryOriginalCollection("id,bizappid", new QFilter[]{filter}).stream().collect(Collectors.toMap(it -> it.getString("id"), it -> Sets.newHashSet(it.getString("bizappid"))));
      // 实体与应用的绑定关系表数据
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");// perm_bizobjapp(实体与应用绑定)
      DynamicObject[] objects = serviceHelper.query("bizobj,bizapp", new QFilter[]{new QFilter("bizobj", "in", entitySet)});
      for (DynamicObject object : objects) {
         String bizApp = object.getString("bizapp.id");
         String entityId = object.getString("bizobj.id");
         // Skips bindings whose app or entity id is empty; each other binding adds its app to the
         // entity's set, creating the set when the entity had none.
         if (!HRStringUtils.isNotEmpty(bizApp) || !HRStringUtils.isNotEmpty(entityId)) {
            continue;
         }
         Set<String> apps = entityApp.computeIfAbsent(entityId, k -> new HashSet<>(16));
         apps.add(bizApp);
      }
      return entityApp;
   }

   /**
    * 查询应用_自己的业务功能
    */
   public static Map<String, List<Long>> queryAppSelfBuCa() {

      HRBaseServiceHelper helper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);
      // Reads every app business type row with no filter, so bindings are included whatever their
      // enable or status values, unlike in getHRBuCaFuncByAppId.
      DynamicObjectCollection coll = helper.queryOriginalCollection("app,businesstype.controlfuntype", new QFilter[0]);

      Set<String> hrApps = EntityCtrlServiceHelper.getHRApps(false);

      // When an app has several bindings the merge collects them, so each app maps to a list of
      // all its function ids.
      Map<String, List<Long>> appSelfBuMap = coll.stream().collect(Collectors.toMap(it -> it.getString("app"), it -> Lists.newArrayList(it.getLong("businesstype.controlfuntype")), (newVal, oldVal) -> {
         newVal.addAll(oldVal);
         return newVal;
      }));
      // HR apps with no binding get a one-element list holding the fixed id 11, while apps already
      // in the map keep their own lists.
      for(String app:hrApps){
         appSelfBuMap.computeIfAbsent(app,key ->
               Lists.newArrayList(11L)
            );
      }
      return appSelfBuMap;
   }

}
