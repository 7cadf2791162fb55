/*
 * Builds the admin-group tree shown in a TreeView and stores lookup data about it in the page
 * cache, plus two helpers that sort and query overtime-class records. initAdminGroupTree shows
 * only the current user's groups under one admin scheme, with their ancestors and descendants.
 * initAdminGroupTreeForScheme shows every group matched by the HR admin-group filter, or only one
 * group's subtree when "justSub" is cached. Both methods read "toCheckNodeIds" and other keys from
 * the cache, rebuild the tree from scratch, then write node data back and remove the three search
 * keys. sorted reorders a list in three passes, and queryCustomTeamTypes chains two queries.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;

/**
* @Description  管理员分组TreeView公用部分抽出来
*/
public class HRAdminGroupService {

    /**
     * Fixed id of the synthetic root node; groups without a parent are attached under it.
     */
    private static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689"; //根节点id

    private static final Log logger = LogFactory.getLog(HRAdminGroupService.class);

    /*
     * @Description 初始化管理员分组树
     */
    public static TreeNode initAdminGroupTree(TreeView tv, IPageCache pageCache) throws Exception {
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        //1.1.首先确定管理范围
        String adminSchemeStr = pageCache.get("adminScheme");
        Long adminScheme = null;
        // With no scheme cached, the first enabled scheme from the query is used, so at least one
        // enabled scheme must exist in that case.
        if (StringUtils.isEmpty(adminSchemeStr)) {
            QFilter[] filters = {new QFilter("enable", "=", "1")};
            DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme", "id", filters);
            //默认选第一条启用的方案
            adminScheme = (Long) adminSchemes.get(0).get("id");
        } else {
            adminScheme = Long.valueOf(adminSchemeStr);
        }

        // Collects one "longnumber like prefix%" condition per group the user is in, so each of
        // those groups and all its descendants are loaded.
        QFilter filter = null;
        //1.2.通过用户管理员分组关系，取用户所属的管理员分组及它的上级，和除了它所属分组以外的下级
        Set<String> superiorGroupLongNumberSet = new HashSet<>(16);
        Set<String> currentUserInGroup = new HashSet<>(16);
        //用户所属的HR领域管理员分组，或指定id的管理员分组
        QFilter[] filters = {
                new QFilter("user.id", "=", userId)
                .and("usergroup.adminscheme.id", "=", adminScheme)
                .and("usergroup.isdomain", "=", "1")
                .and("usergroup.domain", "=", Long.valueOf(HRCSBaseConstants.PERM_ADMIN_GROUP_HR))
                .or("usergroup.id", "=", Long.valueOf(1393280986623636480L))
                .and("user.id", "=", userId)};
        // Each loaded row links this user to one group; its usergroup supplies the admin type and
        // long number read below.
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("hrcs_useradmingroup", "user,usergroup", filters);

        // A user with no matching group link cannot get a tree, so this stops with a localized
        // business error.
        if (userAdminGroup == null || userAdminGroup.length == 0){
            throw new KDBizException(ResManager.loadKDString("您尚未加入HR领域的任何一个管理员组。" , "HRAdminGroupService_0", "hrmp-hrcs-formplugin"));
        }

        Long adminType = null;
        try {
            // Only the first link's group supplies the admin type; any failure reading it is
            // logged and rethrown as a business error.
            adminType = (Long) userAdminGroup[0].getDynamicObject("usergroup").get("admintype.id");
        } catch (Exception e){
            logger.error("[AdminGroupService]获取用户所属管理员组失败：", e);
            throw new KDBizException(ResManager.loadKDString("管理员组数据异常或元数据异常，请联系管理员或重新升级管理员数据。"
                    , "AdminGroupService_1", "bos-mservice-permission"));
        }

        // The first link's long number decides which node gets focus after the tree is built.
        String longNumberFirst = (String) userAdminGroup[0].getDynamicObject("usergroup").get("longnumber");
        for (int i = 0; i < userAdminGroup.length; i++) {
            DynamicObject value = userAdminGroup[i];
            String longNumber = (String) value.getDynamicObject("usergroup").get("longnumber");
            currentUserInGroup.add(longNumber);
            //只用构建一个过滤条件
            if(filter == null){
                filter = new QFilter("longnumber", "like", longNumber + "%");
            } else {
                filter.or(new QFilter("longnumber", "like", longNumber + "%"));
            }

            if (StringUtils.isNotEmpty(longNumber)) {
                // Adds the long number and every dotted prefix to the ancestor set: "01.02.03"
                // adds "01.02.03", then "01.02", and after the loop "01".
                while(longNumber.lastIndexOf('.') > 0){
                    superiorGroupLongNumberSet.add(longNumber);
                    longNumber = longNumber.substring(0,longNumber.lastIndexOf('.'));
                }
                superiorGroupLongNumberSet.add(longNumber);
            }
        }
        // Ancestors are matched by exact long number and descendants by prefix; filter is non-null
        // here because at least one link row exists.
        QFilter filter2 = new QFilter("longnumber", "in", superiorGroupLongNumberSet);
        filter2.or(filter);
        filters = new QFilter[] {filter2};
        // Ordering by longnumber then level puts a prefix such as "01" before "01.02", so parents
        // are loaded ahead of their children.
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id, name, parent, longnumber, level", filters, "longnumber,level");

        List<Long> adminGroupCanSee = new ArrayList<>(10);

        //2.构建树型
        tv.deleteAllNodes();

        //2.1.创建根节点
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ROOT_NODE);
        root.setText(ResManager.loadKDString("管理员分组", "AdminGroupService_0", "bos-mservice-permission"));
        root.setIsOpened(true);
        root.setLongNumber("");
        tv.addNode(root);

        //2.2.构建管理员分组树
        List<String[]> treeNodeInfos = new ArrayList<>(30);
        // Holds groups in the ancestor set that are not strict descendants of any group the user
        // is in; the user's own groups qualify unless another of them is their ancestor.
        List<Long> superiorGroupIds = new ArrayList<>(10); //上级管理员分组id集合

        //定位的节点
        TreeNode focusNode = new TreeNode();

        // Nodes whose group id appears in the cached "toCheckNodeIds" JSON list are checked after
        // the loop.
        List<TreeNode> toCheckNodes = Lists.newArrayListWithExpectedSize(10);
        List<Long> toCheckNodeIds = Lists.newArrayListWithExpectedSize(10);
        String toCheckNodeIdStr = pageCache.get("toCheckNodeIds");
        if (HRStringUtils.isNotEmpty(toCheckNodeIdStr)) {
            toCheckNodeIds = SerializationUtils.fromJsonString(toCheckNodeIdStr, List.class);
        }

        for (DynamicObject adminGroup : adminGroups) {
            Long id = (Long) adminGroup.get("id");
            adminGroupCanSee.add(id);
            Long parent = (Long) adminGroup.get("parent.id");
            String longNumber = (String) adminGroup.get("longnumber");
            Integer level = (Integer) adminGroup.get("level");

            TreeNode node = new TreeNode();

            if(parent == null) {
                node.setParentid(ROOT_NODE);
            } else {
                // Ids carry a level suffix: group 500 at level 3 under group 400 gets id "500_3"
                // and parent id "400_2", so the parent id is built from level minus one.
                node.setParentid(parent.toString() + "_" + (level-1));
            }

            node.setId(id.toString() + "_" + level);

            ILocaleString nameLoc = (ILocaleString) adminGroup.get("name");
            String name = nameLoc.getLocaleValue();
            // Falls back to the GLang value when the name has no value for the current locale.
            if(name == null){
                name = nameLoc.get("GLang");
            }

            node.setText(name);
            node.setIsOpened(true);
            node.setLongNumber(longNumber);
            tv.addNode(node);

            //找到要定位的节点
            if (longNumberFirst.equalsIgnoreCase(longNumber))
                focusNode = node;

            //上级分组
            if(superiorGroupLongNumberSet.contains(longNumber) &&
                    currentUserInGroup.stream().noneMatch(x -> longNumber.startsWith(x) && !longNumber.equals(x))){
                //该分组不是用户所属任一分组的下级
                superiorGroupIds.add(id);
            }

            //记录节点信息
            String[] treeNodeInfo = new String[3];
            // Each entry is text, node id, parent id; the list is cached as JSON below.
            treeNodeInfo[0] = node.getText();
            treeNodeInfo[1] = node.getId();
            treeNodeInfo[2] = node.getParentid();
            treeNodeInfos.add(treeNodeInfo);

            if (toCheckNodeIds.contains(id)) {
                toCheckNodes.add(node);
            }
        }

        // If no group matched the first long number, focusNode is still the empty node created
        // before the loop.
        tv.checkNodes(toCheckNodes);
        tv.focusNode(focusNode);
        // Simulates a click on the focused node so the page reacts as if the user had selected it.
        tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());

        //缓存一些数据
        pageCache.put("adminScheme", adminScheme.toString());
        if (adminType != null) {
            pageCache.put("adminType", adminType.toString());
        }

        // currentUserInGroup holds long numbers, while superiorGroupIds and adminGroupCanSee hold
        // group ids.
        pageCache.put("currentUserInGroup", SerializationUtils.toJsonString(currentUserInGroup));
        pageCache.put("superiorGroupIds", SerializationUtils.toJsonString(superiorGroupIds));
        pageCache.put("adminGroupCanSee", SerializationUtils.toJsonString(adminGroupCanSee));
        pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));

        // A rebuilt tree makes any earlier search state stale, so the three search keys are
        // dropped.
        pageCache.remove("searchResult");
        pageCache.remove("lastSearchText");
        pageCache.remove("searchIndex");

        return root;
    }

    /*
     * @Description 初始化管理员分组树
     */
    public static TreeNode initAdminGroupTreeForScheme(TreeView tv, IPageCache pageCache) throws Exception {
        String justSub = pageCache.get("justSub");
        String adminGroupLongNumber = pageCache.get("adminGroupLongNumber");
        String adminGroupId = pageCache.get("adminGroupId");

        String curNodeIdStr = pageCache.get("curNodeId");
        // The base filter comes from the role helper; the subtree branch below narrows it further.
        QFilter filter = HRRolePermHelper.buildHRAdminGroupFilter();
        TreeNode root = new TreeNode();
        // justSub非空时只查询该分组及其下级节点
        if (HRStringUtils.isNotEmpty(justSub) && HRStringUtils.isNotEmpty(adminGroupLongNumber)) {
            // In subtree mode the selected group itself becomes the disabled, expanded root,
            // taking its id and name from the cache.
            filter = filter.and(new QFilter("longnumber", "like", adminGroupLongNumber + "%"));
            root.setId(adminGroupId);
            root.setText(pageCache.get("adminGroupName"));
            root.setExpend(true);
            root.setDisabled(true);
        } else {
            // Without justSub or a long number, the fixed root and the generic localized title are
            // used.
            root.setId(ROOT_NODE);
            root.setText(ResManager.loadKDString("管理员分组", "AdminGroupService_0", "bos-mservice-permission"));
        }

        QFilter[] filters = {filter};
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup",
                "id, name, parent, longnumber, level", filters, "longnumber,level");

        tv.deleteAllNodes();

        //2.1.创建根节点
        root.setParentid("");
        root.setIsOpened(true);
        root.setLongNumber("");
        tv.addNode(root);

        //2.2.构建管理员分组树
        List<String[]> treeNodeInfos = new ArrayList<>(30);

        // 父节点map
        Map<String, Long> parentNodeMap = Maps.newHashMapWithExpectedSize(adminGroups.length);

        // 子节点map
        Map<Long, List<Long>> childNodeMap = Maps.newHashMapWithExpectedSize(adminGroups.length);

        List<TreeNode> toCheckNodes = Lists.newArrayListWithExpectedSize(10);
        List<Long> toCheckNodeIds = Lists.newArrayListWithExpectedSize(10);
        String toCheckNodeIdStr = pageCache.get("toCheckNodeIds");
        if (HRStringUtils.isNotEmpty(toCheckNodeIdStr)) {
            toCheckNodeIds = SerializationUtils.fromJsonString(toCheckNodeIdStr, List.class);
        }

        // Focus stays on the root unless a node's id equals the cached "curNodeId".
        TreeNode focusNode = root;
        for (DynamicObject adminGroup : adminGroups) {
            Long id = (Long) adminGroup.get("id");
            Long parent = (Long) adminGroup.get("parent.id");
            String longNumber = (String) adminGroup.get("longnumber");
            Integer level = (Integer) adminGroup.get("level");

            TreeNode node = new TreeNode();
            // Unlike initAdminGroupTree, node ids here are plain group ids with no level suffix.
            String parentIdStr = parent == null ? null : parent.toString();
            // The group equal to adminGroupLongNumber is skipped because in subtree mode it is
            // already shown as the root.
            if (!HRStringUtils.equals(longNumber, adminGroupLongNumber)) {
                // Top-level groups, and groups at level 2 when the fixed root is used, hang directly under the fixed root.
                if (parent == null || (level == 2 && ROOT_NODE.equals(root.getId()))) {
                    node.setParentid(ROOT_NODE);
                } else {
                    node.setParentid(parentIdStr);
                }

                String idStr = id.toString();
                node.setId(idStr);

                ILocaleString nameLoc = (ILocaleString) adminGroup.get("name");
                String name = nameLoc.getLocaleValue();
                if (name == null) {
                    name = nameLoc.get("GLang");
                }

                node.setText(name);
                node.setIsOpened(true);
                node.setLongNumber(longNumber);
                tv.addNode(node);
                // Maps each node id string to its parent group id; top-level groups map to null.
                parentNodeMap.put(idStr, parent);

                // 汇集同一级所有子节点
                List<Long> childIds = childNodeMap.computeIfAbsent(parent, key ->
                        Lists.newArrayListWithExpectedSize(10));
                // Groups child ids by parent id; top-level groups collect under the null key,
                // which HashMap allows.
                childIds.add(id);

                //记录节点信息
                String[] treeNodeInfo = new String[3];
                treeNodeInfo[0] = node.getText();
                treeNodeInfo[1] = node.getId();
                treeNodeInfo[2] = node.getParentid();
                treeNodeInfos.add(treeNodeInfo);

                if (toCheckNodeIds.contains(id)) {
                    toCheckNodes.add(node);
                }

                if (HRStringUtils.equals(idStr, curNodeIdStr)) {
                    focusNode = node;
                }
            }
        }

        tv.checkNodes(toCheckNodes);
        tv.focusNode(focusNode);
        // The click goes to the root, not to the focused node.
        tv.treeNodeClick(root.getParentid(), root.getId());

        // Refreshes the "treeview" control so the rebuilt nodes are shown.
        tv.getView().updateView("treeview");

        // 重新构建子节点map，合并子节点及其下一级子节点
        Map<Long, List<Long>> childNodeMapCopy = Maps.newHashMapWithExpectedSize(adminGroups.length);
        // Each parent's list becomes its direct children plus their children, two levels only:
        // A→[B], B→[C], C→[D] gives A→[B,C], B→[C,D], C→[D].
        for (Map.Entry<Long, List<Long>> entry : childNodeMap.entrySet()) {
            Long parentId = entry.getKey();

            List<Long> childIds = entry.getValue();
            List<Long> childIdsCopy = new ArrayList<>(childIds);
            for (Long childId : childIds) {
                if (childNodeMap.containsKey(childId)) {
                    childIdsCopy.addAll(childNodeMap.get(childId));
                }
            }

            childNodeMapCopy.put(parentId, childIdsCopy);
        }

        // parentNodeMap and the merged child map are cached as JSON together with the node info.
        pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        pageCache.put("parentNodeMap", SerializationUtils.toJsonString(parentNodeMap));
        pageCache.put("childNodeMap", SerializationUtils.toJsonString(childNodeMapCopy));
        pageCache.remove("searchResult");
        pageCache.remove("lastSearchText");
        pageCache.remove("searchIndex");

        return root;
    }

    /**
     * Sorts dynList in place in three passes; the second and third comparators return 0 for pairs
     * outside their scope.
     */
    public static void sorted(List<DynamicObject> dynList, Map<Long, Boolean> typeMap) {

        // 01先按班次组类型排序：系统类型在前，其余按编码
        dynList.sort((x1, x2) -> {
            // First pass: system team types come first, then team-type number decides the order.
            String number = x1.getString("otclassify.teamtype.number");
            String number2 = x2.getString("otclassify.teamtype.number");

            // 班次组类型
            long typeId = x1.getLong("otclassify.teamtype.id");
            long typeId2 = x2.getLong("otclassify.teamtype.id");

            // A team type absent from typeMap counts as non-system.
            boolean isSys = typeMap.getOrDefault(typeId, false);
            boolean isSys2 = typeMap.getOrDefault(typeId2, false);

            if (isSys && !isSys2) {
                return -1;
            }

            if (!isSys && isSys2) {
                return 1;
            }

            return number.compareTo(number2);
        });

        // 02同一班次组类型，涉及预置分类（1010、1020、1030）时按id排序，否则按分类编码排序
        Set<Long> idSet = Sets.newHashSet(1010L, 1020L, 1030L);
        // Second pass, same team type only: if either class id is 1010, 1020 or 1030, ids decide,
        // so 1020 precedes 5000 whatever their numbers; otherwise class numbers decide.
        dynList.sort((x1, x2) -> {
            long sortId = x1.getLong("otclassify.id");
            long sortId2 = x2.getLong("otclassify.id");

            String number = x1.getString("otclassify.number");
            String number2 = x2.getString("otclassify.number");

            // 班次组类型
            long typeId = x1.getLong("otclassify.teamtype.id");
            long typeId2 = x2.getLong("otclassify.teamtype.id");

            if (typeId == typeId2) {
                if (idSet.contains(sortId) || idSet.contains(sortId2)) {
                    return Long.compare(sortId, sortId2);
                } else {
                    return number.compareTo(number2);
                }
            }

            return 0;
        });

        // 03同一班次类型、同一班次组类型，预置班次永远在最上
        dynList.sort((x1, x2) -> {
            // Third pass, same team type and same class only: records with issyspreset set come
            // first, then record number decides.
            long sortId = x1.getLong("otclassify.id");
            long sortId2 = x2.getLong("otclassify.id");

            String number = x1.getString("number");
            String number2 = x2.getString("number");

            // 班次组类型
            long typeId = x1.getLong("otclassify.teamtype.id");
            long typeId2 = x2.getLong("otclassify.teamtype.id");

            boolean isSys = x1.getBoolean("issyspreset");
            boolean isSys2 = x2.getBoolean("issyspreset");

            if (typeId == typeId2 && sortId == sortId2) {
                if (isSys && !isSys2) {
                    return -1;
                }

                if (!isSys && isSys2) {
                    return 1;
                }

                return number.compareTo(number2);
            }

            return 0;
        });

    }

    /**
     * Returns ids of overtime classes whose team type is custom: the first query gets custom team
     * type ids, and the second query uses them in an "in" filter.
     */
    public static List<Long> queryCustomTeamTypes() {
        // 查询自定义班次组类型
        HRBaseServiceHelper teamTypeHelper = new HRBaseServiceHelper("hbss_teamtype");
        List<Long> customTeamTypes = teamTypeHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("iscustom", "=", "1")
        }).stream().map(it -> it.getLong("id")).collect(Collectors.toList());
        // 查询自定义班次组类型下的班次分类
        HRBaseServiceHelper otClassHelper = new HRBaseServiceHelper("haos_otclassify");
        DynamicObjectCollection otClasses = otClassHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("teamtype.id", "in", customTeamTypes)
        });
        return otClasses.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
    }
}
