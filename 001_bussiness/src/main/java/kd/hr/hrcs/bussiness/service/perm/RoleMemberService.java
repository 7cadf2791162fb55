/*
 * Reads the field permissions kept on one user-role relation from hrcs_userfield and builds the
 * cloud, app and business-object tree that the field-permission page shows. The read runs one
 * query and turns each header row and its entry rows into a UserRoleFieldPermInfo with one
 * FieldPermModel per field. The tree builder takes its function and field permissions from a page
 * cache and queries the app and entity tables only for node labels. Both identify a business
 * object by the key appId@entityNumber, which is how alreadySet matches a function row to its
 * field permissions.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Role members: the field permissions kept on a user-role relation (hrcs_userfield), and the tree
 * of business objects they are set on.
 */
public class RoleMemberService {

    private RoleMemberService() {
    }

    /**
     * The field permissions of a user-role relation, keyed "appId@entityNumber". Given both an app
     * and an entity, only that entity's setting is read; otherwise every entity's.
     */
    public static Map<String, UserRoleFieldPermInfo> getUserFieldPermInfoFromDatabase(String appIdStr, String entityNumStr,
                                                                                     Object userRoleRelateId) {
        Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        QFilter qFilter = new QFilter("userrolerealt", "=", userRoleRelateId);
        if (HRStringUtils.isNotEmpty(entityNumStr) && HRStringUtils.isNotEmpty(appIdStr)) {
            qFilter.and(new QFilter("entitytype", "=", entityNumStr)).and(new QFilter("app", "=", appIdStr));
        }
        DynamicObject[] userFieldDys = userFieldHelper.query(
                "id, app, entitytype, entryentity, entryentity.fieldname, entryentity.isbanread, entryentity.isbanwrite",
                new QFilter[]{qFilter});
        // Whether the query yields null or no rows, the caller still gets a map, never null.
        if (userFieldDys == null) {
            return userRoleFieldPermInfoMap;
        }
        for (DynamicObject userFieldDy : userFieldDys) {
            String appId = userFieldDy.getString("app.id");
            String entityNum = userFieldDy.getString("entitytype.id");
            UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
            userRoleFieldPermInfo.setId(userFieldDy.getLong("id"));
            // Field display names come from the entity's field map, looked up once per header row;
            // a stored field name missing from that map leaves the model's name null.
            Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
            List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
            DynamicObjectCollection userFieldEntry = userFieldDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject userFieldRow : userFieldEntry) {
                FieldPermModel fieldPermModel = new FieldPermModel();
                fieldPermModel.setRoleFieldId(userRoleRelateId);
                fieldPermModel.setEntryId(userFieldRow.get("id"));
                String fieldName = userFieldRow.getString("fieldname");
                fieldPermModel.setFiledNum(fieldName);
                fieldPermModel.setEntityNum(entityNum);
                fieldPermModel.setFiledName(fieldMap.get(fieldName));
                fieldPermModel.setIsBanRead(userFieldRow.getString("isbanread"));
                fieldPermModel.setIsBanWrite(userFieldRow.getString("isbanwrite"));
                fieldPermModelList.add(fieldPermModel);
            }
            // Two header rows for the same app and entity would share a key, and the later one
            // replaces the earlier.
            userRoleFieldPermInfoMap.put(appId + '@' + entityNum, userRoleFieldPermInfo);
        }
        return userRoleFieldPermInfoMap;
    }

    /**
     * Adds the business objects of the page's function permissions under the root as a tree of
     * cloud ("cloudId#cloud"), app ("cloudId#appId#app") and object
     * ("cloudId#appId#entityNumber#entity") nodes, from the main page (the view's "mainPageId") when
     * the view is one of its sub-pages. Type "2" takes the role's own functions (as shown for a
     * member) and the member's field permissions the sub-page keeps ("fieldPermCache"), any other
     * type the functions chosen on the page. With alreadySet only the objects whose field
     * permissions are set ("appId@entityNumber") are added.
     */
    public static void addCloudNode(IFormView view, TreeNode rootNode, Boolean alreadySet, String type) {
        // A sub-page names its main page through mainPageId; without it the view's own cache holds
        // the permissions.
        String mainPageId = (String) view.getFormShowParameter().getCustomParam("mainPageId");
        PermPageCacheUtil cache = new PermPageCacheUtil(mainPageId == null ? view.getPageCache()
                : new kd.bos.mvc.cache.PageCache(mainPageId, false));
        List<Map<String, String>> funcPerms = "2".equals(type) ? cache.getRoleFuncPermDataList() : cache.getFuncPermDataList();
        // For type 2 the field permissions come from this view's own cache, not the main page's,
        // even when the functions come from the main page.
        Map<String, UserRoleFieldPermInfo> fieldPerms = "2".equals(type)
                ? kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil.fromJsonStr(view.getPageCache().get("fieldPermCache"))
                : cache.getFieldPermData();
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // Every node made so far, by id, so a cloud or app shared by many function rows, or an
        // object listed twice, is added to the tree only once.
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        for (Map<String, String> funcPerm : funcPerms) {
            String appId = funcPerm.get("appId");
            String entityNumber = funcPerm.get("entityNumber");
            // Function rows lacking an app or an object cannot be placed in the tree.
            if (HRStringUtils.isEmpty(appId) || HRStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            // A null alreadySet counts as false and adds every object.
            if (Boolean.TRUE.equals(alreadySet) && !fieldPerms.containsKey(appId + '@' + entityNumber)) {
                continue;
            }
            // The app is queried for every function row, also for apps already in the tree, since
            // its cloud is needed to build the node ids.
            DynamicObject app = appHelper.queryOne("id,name,bizcloud.id,bizcloud.name", appId);
            // An app that is not found, or has no cloud, falls under cloud 0, node id 0#cloud.
            String cloudId = app == null || HRStringUtils.isEmpty(app.getString("bizcloud.id")) ? "0" : app.getString("bizcloud.id");
            String cloudNodeId = cloudId + "#cloud";
            TreeNode cloudNode = nodes.get(cloudNodeId);
            if (cloudNode == null) {
                // The label is the cloud id, that is 0, when the app is missing, otherwise the
                // cloud name as read.
                cloudNode = new TreeNode(rootNode.getId(), cloudNodeId, app == null ? cloudId : app.getString("bizcloud.name"), Boolean.TRUE);
                rootNode.addChild(cloudNode);
                nodes.put(cloudNodeId, cloudNode);
            }
            String appNodeId = cloudId + "#" + appId + "#app";
            TreeNode appNode = nodes.get(appNodeId);
            if (appNode == null) {
                appNode = new TreeNode(cloudNodeId, appNodeId, app == null ? appId : app.getString("name"), Boolean.TRUE);
                cloudNode.addChild(appNode);
                nodes.put(appNodeId, appNode);
            }
            // Ids carry the whole path, so cloud C, app A and object E give C#A#E#entity, and the
            // same object number under two apps makes two nodes.
            String entityNodeId = cloudId + "#" + appId + "#" + entityNumber + "#entity";
            if (!nodes.containsKey(entityNodeId)) {
                // Object names are queried only for new nodes, by number; an unknown number is
                // shown as the number itself.
                DynamicObject entity = entityHelper.queryOne("id,name", new QFilter[]{new QFilter("number", "=", entityNumber)});
                TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entity == null ? entityNumber : entity.getString("name"), Boolean.FALSE);
                appNode.addChild(entityNode);
                nodes.put(entityNodeId, entityNode);
            }
        }
    }
}
