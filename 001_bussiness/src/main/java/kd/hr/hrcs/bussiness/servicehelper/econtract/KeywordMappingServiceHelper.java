/*
 * Reads and writes keyword-mapping rows that tie contract-template placeholders such as "${name}"
 * to entity fields, relation node ids (relateentityid) and filter conditions. It also handles
 * hrcs_tplvariableconfig nodes, which form a tree through parentid, with 0 marking a root. Tree
 * builders walk that tree one query per node to fill form views, JSON payloads and dotted display
 * paths. Two transactional upgrade jobs rewrite older data: one turns per-template relation
 * configs into tree nodes, rewires mapping rows and merges duplicate subtrees; the other creates
 * shared variable records and links mapping rows to them. Filter conditions appear either raw or
 * wrapped in a map keyed by node id.
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.econtract.HRWordUtils;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.econtract.EContractConstant;
import kd.hr.hrcs.common.constants.econtract.TreeMethodEnum;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.econtract.EContTreeNode;
import kd.hr.hrcs.common.model.econtract.EsignUpgradTempVo;
import kd.hr.hrcs.common.util.EntityFieldTreeUtil;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * @Description 变量关键字映射helper
 */
public class KeywordMappingServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(KeywordMappingServiceHelper.class);
    /**
     * Display-name cache shared by every caller of getEntityLongPath in the process. The key is
     * the node id concatenated with the current Lang text, so one node is cached once per
     * language. Nothing in this code removes entries.
     */
    private static Map<String, String> longNameCach = Maps.newHashMapWithExpectedSize(16);

    /**
     * 根据单据编号和合同单模板删除关键字映射数据
     * @param formNumber 单据编号
     * @param bizTemplateId 合同单模板id
     * @return 删除条数
     */
    public static int deleteKeywordMapping(String formNumber, Object bizTemplateId) {
        // Deletes every keyword-mapping head that matches both the form number and the template
        // id, and returns the count reported by deleteByFilter.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        return serviceHelper.deleteByFilter(new QFilter[]{formNumberFilter});
    }

    /**
     * 根据单据编号获取变量关键字映射数据
     * @param formNumber 单据编号
     * @param bizTemplateId 合同单模板id
     * @return 变量关键字映射数据
     */
    public static DynamicObject selectKeywordMapping(String formNumber, Object bizTemplateId) {
        // The dotted entryentity paths pull the child entry rows into the single returned head, so
        // callers can iterate entryentity without a second query.
        String selectField = "id," +
            "entryentity.entityfield," +
            "entryentity.entitynumber," +
            "entryentity.wordfield," +
            "contempid,iscustomize";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        return serviceHelper.queryOne(selectField, formNumberFilter);
    }

    /**
     * 根据单据编号获取变量关键字映射数据(包含过滤条件)
     * @param formNumber 单据编号
     * @param bizTemplateId 合同单模板id
     * @return 变量关键字映射数据(包含过滤条件)
     */
    public static DynamicObject selectKeywordMappingWithCondition(String formNumber, Object bizTemplateId) {
        // A wider projection than selectKeywordMapping: it also loads each entry's relation node
        // id, stored filter JSON, customize flag and key, variable id and language, which are
        // needed to rebuild per-variable filters.
        String selectField = "id," +
            "entryentity.entityfield," +
            "entryentity.entitynumber," +
            "entryentity.wordfield," +
            "contempid," +
            "entryentity.relateentityid," +
            "entryentity.filtercondition," +
            "entryentity.iscustomize," +
            "entryentity.customizekey," +
            "entryentity.variableid," +
            "entryentity.multlang";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        return serviceHelper.queryOne(selectField, formNumberFilter);
    }

    /**
     * 根据单据编号和合同单模板加载关键字映射数据
     * @param formNumber 单据编号
     * @param bizTemplateId 合同单模板id
     * @return 关键字映射数据
     */
    public static DynamicObject loadKeywordMapping(String formNumber, Object bizTemplateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        // Unlike the projected queries above, loadDynamicObject returns the head with its full
        // field set, so it can be edited and saved back.
        return serviceHelper.loadDynamicObject(formNumberFilter);
    }

    /**
     * 根据单据编号和合同单模板加载业务对象归属数据
     * @param formNumber 单据编号
     * @param bizTemplateId 合同单模板id
     * @return 业务对象归属数据
     */
    public static DynamicObject loadRelateEntity(String formNumber, Object bizTemplateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        // Relation records are matched on the main entity's number (mainentity.number) rather than
        // on a formnumber field, which is why getMainFormFilter is used here instead of
        // getFormFilter.
        QFilter formNumberFilter = getMainFormFilter(formNumber, bizTemplateId);
        return serviceHelper.loadDynamicObject(formNumberFilter);
    }

    /**
     * 根据合同单模板加载业务对象归属数据
     * @param bizTemplateId 合同单模板id
     * @return 业务对象归属数据
     */
    public static DynamicObject loadRelateEntityByContmepId(Object bizTemplateId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        // Filters on the template id alone, without the form-number condition that
        // loadRelateEntity adds.
        QFilter formNumberFilter = new QFilter("contempid", "=", bizTemplateId);
        return serviceHelper.loadDynamicObject(formNumberFilter);
    }

    /**
     * 根据主键加载关键字映射数据
     * @param id 关键字映射数据主键
     * @return 关键字映射数据
     */
    public static DynamicObject loadKeywordMappingDyById(Object id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        return helper.loadSingle(id);
    }

    /**
     * 根据单据编号和合同单模板获取主键Id
     * @param formNumber 单据编号
     * @param bizTemplateId 合同单模板id
     * @return 关键字映射数据
     */
    public static DynamicObject queryId(String formNumber, Object bizTemplateId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
        // Fetches only the id field, for callers that need the key of the matching mapping head.
        return helper.queryOriginalOne("id", formNumberFilter);
    }

    /**
     * 从关键字映射实体获取单据字段信息
     * @param dyColl 关键字映射实体明细
     * @return 单据字段
     */
    public static Map<String, String> getMapFromKeywordMapping(DynamicObjectCollection dyColl) {
        // Groups entry rows by entity number and joins their field keys with commas, keeping order
        // and duplicates. For rows (A, name), (A, code), (B, qty) the result is {A: "name,code",
        // B: "qty"}.
        Map<String, String> fieldEntityMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : dyColl) {
            String entityNumber = dy.getString("entitynumber");
            String entityField = dy.getString("entityfield");
            if (fieldEntityMap.containsKey(entityNumber)) {
                fieldEntityMap.put(entityNumber, fieldEntityMap.get(entityNumber) + "," + entityField);
            } else {
                fieldEntityMap.put(entityNumber, entityField);
            }
        }
        return fieldEntityMap;
    }

    /**
     * 保存关键字映射数据
     */
    public static void saveOne(DynamicObject dy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        helper.saveOne(dy);
    }

    /**
     * 更新关键字映射数据
     */
    public static void update(DynamicObject dy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
        helper.update(new DynamicObject[] {dy});
    }

    /**
     * 从合同模板保存关键字映射
     * @param newFieldSet 新字段
     * @param entityColl 实体集合
     * @return entityColl 变量字段集合
     */
    public static DynamicObjectCollection compareKeyword(Set<String> newFieldSet, DynamicObjectCollection entityColl, boolean isCopy) {
        // Builds the entry collection that is kept after a template's placeholders are read again.
        // With an empty set, all existing entries are returned: as the same objects, or as copies
        // with fresh ids when isCopy is true. Otherwise only entries whose wordfield is in the set
        // survive, and each remaining word gets a new blank entry. As a side effect, matched words
        // are removed from the caller's set.
        DynamicObjectCollection returnColl = new DynamicObjectCollection();
        if (CollectionUtils.isEmpty(newFieldSet)) {
            if (!isCopy) {
                returnColl.addAll(entityColl);
            } else {
                //复制合同模板生成新主键
                long[] newEntrtIds = DBServiceHelper.genLongIds("hrcs_keymappingentry", entityColl.size());
                int i = 0;
                for (DynamicObject dy : entityColl) {
                    DynamicObject newDy = new DynamicObject(dy.getDynamicObjectType());
                    // The copy receives every field of the source, and then its id is overwritten
                    // with the freshly allocated key.
                    HRDynamicObjectUtils.copy(dy, newDy);
                    newDy.set("id", newEntrtIds[i]);
                    returnColl.add(newDy);
                    i++;
                }
            }
        } else {
            //复制合同模板生成新主键
            long[] newEntrtIds = DBServiceHelper.genLongIds("hrcs_keymappingentry", newFieldSet.size());
            int i = 0;
            for (DynamicObject dy : entityColl) {
                String wordField = dy.getString("wordfield");
                // Entries whose placeholder no longer appears in the word set are dropped here.
                if (newFieldSet.contains(wordField)) {
                    if (isCopy) {
                        DynamicObject newDy = new DynamicObject(dy.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(dy, newDy);
                        newDy.set("id", newEntrtIds[i]);
                        returnColl.add(newDy);
                    } else {
                        // Without copying, the original entry and its own id are kept, but i still
                        // advances, so new entries start after the count of matches.
                        returnColl.add(dy);
                    }
                    i++;
                    // Removing the matched word means a later entry with the same wordfield fails
                    // the contains test and is dropped. What stays in the set is exactly the words
                    // still needing an entry, which also keeps i + j within the allocated array.
                    newFieldSet.remove(wordField);
                }
            }
            if (newFieldSet.size() > 0) {
                int j = 0;
                for (String addField : newFieldSet) {
                    // New entries get only an id and the placeholder text; their entity, field and
                    // filter stay empty.
                    DynamicObject dy = new DynamicObject(entityColl.getDynamicObjectType());
                    dy.set("id", newEntrtIds[i + j]);
                    dy.set("wordfield", addField);
                    returnColl.add(dy);
                    j++;
                }
            }
        }
        return returnColl;
    }

    /**
     * Both getFormFilter and getMainFormFilter AND the template id onto the first condition; and()
     * adds to the same QFilter instance that is returned.
     */
    private static QFilter getFormFilter(String formNumber, Object bizTemplateId) {
        QFilter formNumberFilter = new QFilter("formnumber", "=", formNumber);
        formNumberFilter.and("contempid", "=", bizTemplateId);
        return formNumberFilter;
    }

    private static QFilter getMainFormFilter(String formNumber, Object bizTemplateId) {
        QFilter formNumberFilter = new QFilter("mainentity.number", "=", formNumber);
        formNumberFilter.and("contempid", "=", bizTemplateId);
        return formNumberFilter;
    }

    /**
     * 获取变量关键字映射数据
     * @param formNumber 表单编码
     * @param contempid 合同模板id
     * @return 变量关键字映射数据
     */
    public static DynamicObject queryKeyWordMapping(String formNumber, Long contempid){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        QFilter qFilter = new QFilter("formnumber", "=", formNumber);
        // Uses the same conditions as getFormFilter, passed as two separate filters, and loads
        // only the entry rows' entity number and placeholder.
        return serviceHelper.queryOne("entryentity,entryentity.entitynumber,entryentity.wordfield", new QFilter[]{qFilter,new QFilter("contempid", "=", contempid)});
    }

    /**
     * 根据合同模板主键删除业务对象归属数据
     * @param contempDyId 合同模板主键
     * @return 删除条数
     */
    public static int deleteRelateEntityMapping(Long contempDyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        // Removes every relation record for the template and returns how many were deleted.
        return serviceHelper.deleteByFilter(new QFilter[]{new QFilter("contempid", "=", contempDyId)});
    }

    /**
     * 获取业务对象数据
     * @param pk 业务对象数据主键
     * @return 业务对象数据
     */
    public static DynamicObject getTplVariableConfig(Object pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // Loads one config node by primary key. getTreeNodeInfoJson calls this for each child node
        // and reads its rule field straight away.
        return serviceHelper.queryOne(pk);
    }

    /**
     * 获取所有业务对象数据
     * @return 业务对象数据
     */
    public static HashMap<Long, DynamicObject> getAllTplVariableConfigMap() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // An empty filter array loads every config node, with only the entry, entity and parent
        // fields selected.
        DynamicObject[] query = serviceHelper.query("isentry,entrynumber,sonentity,parentid", new QFilter[]{});
        HashMap<Long, DynamicObject> objectObjectHashMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : query) {
            // Keys come from casting the primary key to Long, so lookups must use Long ids, as
            // getEntityLongPath does by autoboxing its long parentId.
            objectObjectHashMap.put((Long) dynamicObject.getPkValue(), dynamicObject);
        }
        return objectObjectHashMap;
    }

    /**
     * 获取业务对象主实体
     * @param formNumber 单据编号
     * @return 业务对象数据
     */
    public static DynamicObject getTplVariableMainEntity(String formNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // A root node is the one whose mainentity is the form and whose parentid is 0. getRootId
        // and updateModelUpgradFlag dereference this result without a check, so the root must
        // exist for them.
        return serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("mainentity", "=", formNumber),new QFilter("parentid", "=", 0L)});
    }

    /**
     * 获取业务对象数据
     * @param pk 业务对象数据主键
     * @return 业务对象数据
     */
    public static DynamicObject getTplVariableConfigSimple(String field, Object pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // Like getTplVariableConfig, but the caller chooses which fields are loaded.
        return serviceHelper.queryOne(field, pk);
    }

    /**
     * 获取业务对象实体对象
     * @param number 业务对象号
     * @return 业务对象数据
     */
    public static DynamicObject getEntityobject(String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbp_entityobject");
        return serviceHelper.queryOne(number);
    }

    /**
     * 根据filtercondition获取QFilter
     * @param entityId entityId
     * @param dataRuleJson dataRuleJson
     * @return QFilter
     */
    public static QFilter convertJsonToQFilter(String entityId, String dataRuleJson) {
        // Empty JSON gives null instead of a filter, so callers must check the result.
        // compareFilterControls and compareFieldFilterControls treat a null on either side as no
        // difference.
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        return HRPermCommonUtil.getQFilterFromFilterCondition(entityId, dataRuleJson);
    }

    /**
     * 获取实体元数据
     * @param entityId entityId
     * @return EntityMetadata
     */
    public static EntityMetadata getRuntimeMetaData(String entityId) {
        // Times the runtime metadata read and logs the elapsed milliseconds at info level.
        long startTime = System.currentTimeMillis();
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        long endTime = System.currentTimeMillis();
        LOGGER.info("HisCommonFilterService.getRuntimeMetaData excute time " + (endTime - startTime));
        return metadata;
    }

    /**
     * 获取业务对象列表
     * @return DynamicObject[]
     */
    public static DynamicObject[] getTplvariableConfigList() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // Returns all config nodes, loading only their alias field.
        return serviceHelper.query("sonentityalias",new QFilter[]{});
    }

    /**
     * 查询下级业务对象
     * @return DynamicObject[]
     */
    public static DynamicObject[] findEntityByParentId(long parentId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // Returns direct children only; nodes further down are not included.
        return serviceHelper.query("parentid,isentry,entryname,entrynumber,sonentity,rule,entryentity",
            new QFilter[] {new QFilter("parentid", "=", parentId)});
    }

    /**
     * 删除下级业务对象
     */
    public static void deleteEntityById(ArrayList<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // Deletes config nodes by primary key; the list is copied into an array because delete
        // takes an array.
        serviceHelper.delete(ids.toArray(new Long[ids.size()]));
    }

    /**
     * 点删除节点，重点新节点
     * @param focusNode 聚焦节点
     * @param view view
     * @param mainEntity mainEntity
     * @param mainEntityName mainEntityName
     */
    public static void initEntityTree(TreeNode focusNode, IFormView view, String mainEntity, String mainEntityName, String treeNodeClick) {
        // Rebuilds the form's entity tree unless the request came from a node click (treeNodeClick
        // "1"), in which case nothing is redrawn. mainEntity is used both as the root node id and,
        // in constractEntityTree, as a parentid parsed by Long.valueOf, so it must be a numeric id
        // string.
        if (HRStringUtils.equals("1", treeNodeClick)) {
            return;
        }
        TreeView tv = (TreeView) view.getControl("treeviewap");
        // Existing nodes are cleared first so the rebuilt tree does not duplicate what the view
        // already shows.
        tv.deleteAllNodes();
        List<String[]> treeNodeInfos = Lists.newArrayListWithCapacity(16);
        // TreeNode takes parent id, node id and text in that order, so the root's parent is "0"
        // and its id is mainEntity.
        TreeNode root = new TreeNode("0", mainEntity, mainEntityName);
        String[] treeNodeInfo = {root.getText(), root.getId(), root.getParentid()};
        treeNodeInfos.add(treeNodeInfo);
        tv.expand(root.getId());
        //构建节点下所有子节点
        constractEntityTree(root, mainEntity, treeNodeInfos);
        // constractEntityTree has already attached all children to root, so the whole subtree
        // reaches the view in this one addNode call.
        tv.addNode(root);
        root.setIsOpened(true);
        tv.focusNode(focusNode);
        // Payload for the custom field-mapping control: the init method, the nested node tree with
        // filter flags, a page marker, a timestamp and the id of the node to focus.
        Map<String, Object> treeData = Maps.newHashMapWithExpectedSize(16);
        EContTreeNode eContTreeNode = cachTreeNodeJson(root);
        treeData.put("method", TreeMethodEnum.INIT_TREE);
        treeData.put("treeNodes", eContTreeNode);
        treeData.put("entityMappingPage", true);
        treeData.put("timestamp", System.currentTimeMillis());
        treeData.put("focusNodeId", focusNode.getId());
        CustomControl fieldTreeControl = (CustomControl) view.getControl("fieldmptreeap");
        if (!HRStringUtils.equals("1", treeNodeClick)) {
            fieldTreeControl.setData(SerializationUtils.toJsonString(treeData));
        }
        // The whole root subtree is cached as JSON in the page cache under treeNodeInfos, so later
        // requests on the same page can read it without rebuilding.
        view.getPageCache().put("treeNodeInfos", SerializationUtils.toJsonString(root));
    }

    /**
     * 业务对象树缓存对象类
     * @param root root
     */
    public static EContTreeNode cachTreeNodeJson(TreeNode root) {
        // Converts a TreeNode subtree into EContTreeNode objects. The root is flagged as having no
        // filter without any lookup, while each child's flag comes from its stored rule.
        EContTreeNode eContTreeNode = new EContTreeNode();
        eContTreeNode.setKey(root.getId());
        eContTreeNode.setTitle(root.getText());
        eContTreeNode.setHasConfigFilter("0");
        List<TreeNode> children = root.getChildren();
        getTreeNodeInfoJson(children, eContTreeNode);
        return eContTreeNode;
    }

    /**
     * 获取树下级节点信息
     * @param children children
     */
    private static void getTreeNodeInfoJson(List<TreeNode> children, EContTreeNode parentTreeNode) {
        // Recursive depth-first copy. Each child costs one database read of its config row, and
        // each child id must name an existing config row because its rule is read without a null
        // check. A node with an empty children list gets no children set.
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        ArrayList<EContTreeNode> childrenList = Lists.newArrayListWithCapacity(16);
        for (TreeNode child : children) {
            EContTreeNode eContTreeNode = new EContTreeNode();
            DynamicObject tplVariableConfig = getTplVariableConfig(child.getId());
            // A non-empty rule marks the node with "1", so the client payload shows that the node
            // carries a filter.
            String rule = tplVariableConfig.getString("rule");
            if (HRStringUtils.isNotEmpty(rule)) {
                eContTreeNode.setHasConfigFilter("1");
            } else {
                eContTreeNode.setHasConfigFilter("0");
            }
            eContTreeNode.setKey(child.getId());
            eContTreeNode.setTitle(child.getText());
            eContTreeNode.setParentId(parentTreeNode.getKey());
            childrenList.add(eContTreeNode);
            getTreeNodeInfoJson(child.getChildren(), eContTreeNode);
        }
        parentTreeNode.setChildren(childrenList);
    }

    /**
     * 构建子节点
     *
     * @param parentNode 当前节点
     * @param parentId   父节点id
     */
    public static void constractEntityTree(TreeNode parentNode, String parentId, List<String[]> treeNodeInfos) {
        // Adds every direct child of parentId under parentNode, oldest first by createtime, and
        // recurses into each child, issuing one query per node. The label is the alias when set,
        // otherwise the linked entity's name, or the entry name for nodes without an entity. For
        // example, an entity named "Employee" with alias "Staff" is labeled "Staff". parentId must
        // parse as a Long.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject[] query = serviceHelper.query("sonentityalias,sonentity,entryname",
                new QFilter[] {new QFilter("parentid", "=", Long.valueOf(parentId))},"createtime asc");
            Arrays.stream(query).forEach(entityMapping -> {
                        DynamicObject sonEntity = (DynamicObject) entityMapping.get("sonentity");
                        String name = "";
                        Object pkValue = entityMapping.getPkValue();
                        if (null == sonEntity) {
                            name = entityMapping.getString("entryname");
                        } else {
                            name = sonEntity.getString("name");
                        }
                        String alias = entityMapping.getString("sonentityalias");
                        TreeNode sonNode = new TreeNode(parentNode.getId(), pkValue.toString(), HRStringUtils.isEmpty(alias) ? name : alias);
                        String[] treeNodeInfo = {sonNode.getText(), sonNode.getId(), sonNode.getParentid()};
                        treeNodeInfos.add(treeNodeInfo);
                        sonNode.setIsOpened(Boolean.TRUE);
                        parentNode.addChild(sonNode);
                        // Recursion follows parentid links with no depth limit, so the stored tree
                        // must not contain a cycle.
                        constractEntityTree(sonNode, pkValue.toString(), treeNodeInfos);
                    });
    }

    /**
     * 构建子节点
     *
     * @param parentNode 当前节点
     * @param parentId   父节点id
     */
    public static void constractEntityTreeForShow(TreeNode parentNode, String parentId,
                                                  Map<String, EContTreeNode> treeNodeInfos) {
            // Same walk as constractEntityTree, but the TreeNodes also carry the entity number. A
            // flat map from node id to an EContTreeNode (with parent entity number, entry flag and
            // entry number) is filled for lookups; the nodes in that map have no children linked.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
            DynamicObject[] query = serviceHelper.query("sonentityalias,sonentity,entryname,parententity,isentry,parententity,entrynumber"
                    , new QFilter[] {new QFilter("parentid", "=", Long.valueOf(parentId))},"createtime asc");
            Arrays.stream(query).forEach(entityMapping -> {
                        DynamicObject sonEntity = (DynamicObject) entityMapping.get("sonentity");
                        String name = "";
                        String entityNum = "";
                        Object pkValue = entityMapping.getPkValue();
                        if (null == sonEntity) {
                            name = entityMapping.getString("entryname");
                        } else {
                            name = sonEntity.getString("name");
                            entityNum = sonEntity.getString("number");
                        }
                        String alias = entityMapping.getString("sonentityalias");
                        TreeNode sonNode = new TreeNode(parentNode.getId(), pkValue.toString(), HRStringUtils.isEmpty(alias) ? name : alias, entityNum);
                        DynamicObject parentEntity = (DynamicObject) entityMapping.get("parententity");
                        // Nodes without a parent entity record an empty parent number rather than
                        // null.
                        String parentEntityNum = parentEntity == null ? "" : parentEntity.getString("number");
                        EContTreeNode eContTreeNode = new EContTreeNode(sonNode.getId(), sonNode.getText(),
                            entityNum, sonNode.getParentid(), parentEntityNum, entityMapping.getString("isentry"), entityMapping.getString("entrynumber"));
                        treeNodeInfos.put(sonNode.getId(), eContTreeNode);
                        sonNode.setIsOpened(Boolean.TRUE);
                        parentNode.addChild(sonNode);
                        constractEntityTreeForShow(sonNode, pkValue.toString(),treeNodeInfos);
                    });
    }


    /**
     * 构建子节点
     *
     * @param parentNode 当前节点
     * @param parentId   父节点id
     */
    public static void constractEntityTreeForCustom(EContTreeNode parentNode, String parentId,
                                                    Map<String, EContTreeNode> treeNodeInfos) {
            // Builds the EContTreeNode hierarchy directly, without TreeView nodes. Each child is
            // registered in the flat map and collected into its parent's children list.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
            DynamicObject[] query = serviceHelper.query("sonentityalias,sonentity,entryname,parententity,isentry,parententity,entrynumber"
                , new QFilter[] {new QFilter("parentid", "=", Long.valueOf(parentId))},"createtime asc");
            List<EContTreeNode> currentNodes = Lists.newArrayListWithCapacity(16);
            Arrays.stream(query).forEach(entityMapping -> {
                DynamicObject sonEntity = (DynamicObject) entityMapping.get("sonentity");
                String name = "";
                String entityNum = "";
                String currentIdPkValue = entityMapping.getPkValue().toString();
                if (null == sonEntity) {
                    name = entityMapping.getString("entryname");
                } else {
                    name = sonEntity.getString("name");
                    entityNum = sonEntity.getString("number");
                }
                String alias = entityMapping.getString("sonentityalias");
                String text = HRStringUtils.isEmpty(alias) ? name : alias;
                DynamicObject parentEntity = (DynamicObject) entityMapping.get("parententity");
                String parentEntityNum = parentEntity == null ? "" : parentEntity.getString("number");
                EContTreeNode eContTreeNode = new EContTreeNode(currentIdPkValue, text,
                    entityNum, parentNode.getKey(), parentEntityNum, entityMapping.getString("isentry"), entityMapping.getString("entrynumber"));
                treeNodeInfos.put(currentIdPkValue, eContTreeNode);
                currentNodes.add(eContTreeNode);
                //构建自定义配置列表树
                constractEntityTreeForCustom(eContTreeNode, currentIdPkValue, treeNodeInfos);
            });
            // Children are assigned only when at least one child was found, so leaves keep their
            // default children value. Because the recursion runs inside the loop, each child's own
            // subtree is complete before this assignment.
            if (!currentNodes.isEmpty()) {
                parentNode.setChildren(currentNodes);
            }
    }

    /**
     * 更新已有合同数据,将业务对象的树关系转成树结构
     */
    public static void upgradTplVariableData() {
        // One-off migration run as a scheduled job inside one transaction. It turns each
        // not-yet-upgraded relation record's mapping config into tree nodes under the main entity
        // root, repoints keyword-mapping rows to those node ids, saves the nodes, flags everything
        // as upgraded and merges duplicate subtrees.
        TXHandle txHandle = TX.required();
        try {
            //获取变量维护数据
            HRBaseServiceHelper commonVariableService = new HRBaseServiceHelper("hrcs_commonvariable");
            DynamicObject[] query = commonVariableService.query(new QFilter[] {});
            //已经存在新的变量维护数据直接禁用此定时
            if (query != null && query.length > 0) {
                // Any existing common-variable row makes the job disable itself and return without
                // changing data.
                ScheduleService.getInstance().getObjectFactory().getScheduleDao().disableSchedule("3IMLZ3SVTIPR");
                return;
            }
            //获取业务对象关系
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_relateentity");
            // Only relation records whose upgrad flag is not "1" are converted, so a run after a
            // successful one finds none.
            DynamicObject[] relateEntitys = baseServiceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("upgrad", "!=", "1") });
            // With no unconverted records left, duplicate nodes are still merged before the job
            // disables itself.
            if (relateEntitys == null || relateEntitys.length == 0) {
                //删除重复数据
                upgradRepeatData();
                ScheduleService.getInstance().getObjectFactory().getScheduleDao().disableSchedule("3IMLZ3SVTIPR");
                return;
            }
            //将树转成list结构，放入人选配置数据
            DynamicObjectCollection tplVariableConfigs = new DynamicObjectCollection();
            for (DynamicObject relateEntity : relateEntitys) {
                Long contempid = (Long) relateEntity.get("contempid");
                DynamicObjectCollection entitymappingconfig = relateEntity.getDynamicObjectCollection("entitymappingconfig");
                // The walk starts at the contract-apply entity number with
                // EContractConstant.ROOT_ID as parent, so top-level configs become children of
                // that root node. It also rewrites this template's mapping rows as nodes are
                // created.
                getChildren(tplVariableConfigs, "hlcm_contractapplybase", entitymappingconfig, EContractConstant.ROOT_ID, contempid);
            }
            //变更主实体的过滤条件
            updateMainEntityFilterCondition();
            //数据入库
            HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
            // Nodes are saved in one call after the walk. The mapping-row rewrites before this
            // save, including the main-entity one just above, select only heads whose upgrad is
            // not "1". They must therefore precede updateUpgradFlag, which sets that flag on every
            // head. Duplicate merging runs afterwards so it sees the new nodes.
            tplvariableconfig.save(tplVariableConfigs);
            //更新升级标志
            updateUpgradFlag(relateEntitys);
            //删除重复数据
            upgradRepeatData();
            ScheduleService.getInstance().getObjectFactory().getScheduleDao().disableSchedule("3IMLZ3SVTIPR");
        } catch (Exception exception) {
            LOGGER.error("upgradTplVariableData error", exception);
            // 事务回滚
            txHandle.markRollback();
            // The transaction is marked for rollback before rethrowing, so nodes, mapping rewrites
            // and flags from this run are discarded together. The cause is wrapped in a
            // KDException with the SQL error code.
            throw new KDException(exception, BosErrorCode.sQL, new Object[] {
                String.format(Locale.ROOT, "Error:%s", exception.getMessage())});
        } finally {
            // Closing the handle in finally ends the transaction on every path, including the
            // early returns.
            txHandle.close();
        }
    }

    /**
     * 更新标志
     * @param relateEntitys relateEntitys
     */
    private static void updateUpgradFlag (DynamicObject[] relateEntitys) {
        // Marks the given relation records as upgraded, then marks every keyword-mapping head, not
        // only those of converted templates, because the second query has no filter.
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        for (DynamicObject relateEntity : relateEntitys) {
            relateEntity.set("upgrad", "1");
        }
        baseServiceHelper.update(relateEntitys);
        HRBaseServiceHelper keywordMapping = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] upgrads = keywordMapping.query("upgrad", new QFilter[] {});
        for (DynamicObject upgrad : upgrads) {
            upgrad.set("upgrad", "1");
        }
        keywordMapping.update(upgrads);
    }

    /**
     * 将树形结构数据保存
     * @param tplVariableConfigs 业务对象数
     * @param entityMappingConfigs 业务对象数据
     * @param parentEntityNumber 业务对象编码
     * @param parentId 业务对象id
     * @param contempid 合同模板主键
     */
    private static void getChildren(ArrayList<DynamicObject> tplVariableConfigs, String parentEntityNumber,
                                   DynamicObjectCollection entityMappingConfigs, Long parentId, Long contempid) {
        // Depth-first conversion of one template's flat mapping config into nodes. Each config
        // whose parent entity number equals parentEntityNumber becomes a node under parentId, gets
        // its field joins, has the template's mapping rows repointed to it, and gains one entry
        // node per entry property of its entity. It is then the parent for the next level. For
        // configs A→B and B→C starting at A, B goes under the root and C under B's new id. Configs
        // must not form a cycle.
        for (DynamicObject entityMapping : entityMappingConfigs) {
            // Both parententity and entity must be set on every config row, because their numbers
            // are read without null checks.
            String entityNumber = entityMapping.getDynamicObject("parententity").getString("number");
            String sonNumber = entityMapping.getDynamicObject("entity").getString("number");
            if (parentEntityNumber.equals(entityNumber)) {
                // Arguments are passed as (child number, parent number) to match
                // genTplDynamicObject's (entityNumber, parentNumber) order. Each created node then
                // triggers a query and save of all the template's mapping rows.
                DynamicObject dynamicObject = genTplDynamicObject(sonNumber, entityNumber);
                dynamicObject.set("parentid", parentId);
                getEntryentity(entityMapping, dynamicObject, entityNumber, sonNumber);
                //更新选项映射表的id
                updateKeyWordRelateId(contempid, sonNumber, (Long) dynamicObject.getPkValue());
                tplVariableConfigs.add(dynamicObject);
                /*处理分录变量*/
                List<DynamicObject> entryDynamicObject = getEntryDynamicObject(sonNumber, (Long) dynamicObject.getPkValue());
                // Entry nodes get an id=id join row and their own mapping repointing, and are then
                // added next to their parent.
                if (!CollectionUtils.isEmpty(entryDynamicObject)) {
                    //添加主键关联映射
                    getEntryentityEntry(entryDynamicObject);
                    updateKeyWordEntryRelateId(entryDynamicObject, contempid, sonNumber);
                    tplVariableConfigs.addAll(entryDynamicObject);
                }
                // Each recursion scans the full config list again, with the new node's entity as
                // parent number.
                getChildren(tplVariableConfigs, sonNumber, entityMappingConfigs, (Long) dynamicObject.getPkValue(), contempid);
            }
        }
    }

    /**
     * Points every not-yet-upgraded mapping entry of the contract-apply entity at
     * EContractConstant.ROOT_ID and wraps its raw filter JSON under that id, then writes all
     * selected heads back.
     */
    private static void updateMainEntityFilterCondition() {
        //更新选项映射表的id
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        //查询，并更新分录的主键
        DynamicObject[] contempIds = baseServiceHelper.query("entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition", new QFilter[] {new QFilter("upgrad", "!=", "1") });
        for (DynamicObject dynamicObject : contempIds) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                String keyWordEntityNumber = object.getString("entitynumber");
                if ("hlcm_contractapplybase".equals(keyWordEntityNumber)) {
                    object.set("relateentityid", EContractConstant.ROOT_ID);
                    String filtercondition = object.getString("filtercondition");
                    if (!setFilterCondition(filtercondition, EContractConstant.ROOT_ID.toString(), object)) {
                        continue;
                    }
                }
            }
        }
        baseServiceHelper.update(contempIds);
    }

    /**
     * 变更关键字映射表的关系id
     * @param contempid contempid
     * @param entityNumber entityNumber
     * @param relateEntityId relateEntityId
     */
    private static void updateKeyWordRelateId(Long contempid, String entityNumber, Long relateEntityId) {
        //更新选项映射表的id
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        //查询，并更新分录的主键
        DynamicObject[] contempIds = baseServiceHelper.query("entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition", new QFilter[] {new QFilter("contempid", "=", contempid),new QFilter("upgrad", "!=", "1") });
        for (DynamicObject dynamicObject : contempIds) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                String keyWordEntityNumber = object.getString("entitynumber");
                if (entityNumber.equals(keyWordEntityNumber)) {
                    object.set("relateentityid", relateEntityId);
                    String filtercondition = object.getString("filtercondition");
                    if (!setFilterCondition(filtercondition, relateEntityId.toString(), object)) {
                        continue;
                    }
                }
            }
        }
        // All selected heads are written back, whether or not any of their entries changed.
        baseServiceHelper.update(contempIds);
    }

    /**
     * 变更关键字映射表明细的关系id
     * @param entryDynamicObject entryDynamicObject
     * @param contempid contempid
     * @param entityNumber entityNumber
     */
    private static void updateKeyWordEntryRelateId(List<DynamicObject> entryDynamicObject, Long contempid, String entityNumber) {
        //更新选项映射表的id
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        //查询，并更新分录的主键
        DynamicObject[] contempIds = baseServiceHelper.query("entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition,entryentity.entityfield", new QFilter[] {new QFilter("contempid", "=", contempid),new QFilter("upgrad", "!=", "1") });
        // Entry nodes carry entrynumber "entity.entryKey". The part after the dot is tested as a
        // substring of each mapping entry's field, so with entry key "items" a field "items.qty"
        // on the same entity is repointed to that entry node.
        for (DynamicObject entry : entryDynamicObject) {
            String entryNumber = entry.getString("entrynumber");
            // The entrynumber built by genTplEntryDynamicObject joins entity and entry key with a
            // dot, so split[1] is the entry key.
            String[] split = entryNumber.split("\\.");
            for (DynamicObject dynamicObject : contempIds) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    String keyWordEntityNumber = object.getString("entitynumber");
                    String entityfield = object.getString("entityfield");
                    String filtercondition = object.getString("filtercondition");
                    if (entityNumber.equals(keyWordEntityNumber) && entityfield.contains(split[1])) {
                        object.set("relateentityid", entry.getPkValue());
                        if (!setFilterCondition(filtercondition, entry.getPkValue().toString(), object)) {
                            continue;
                        }
                    }
                }
            }
        }
        baseServiceHelper.update(contempIds);
    }


    /**
     * 设置过滤条件，将map中的key变成新的id
     * @param filtercondition filtercondition
     * @param relateEntityId relateEntityId
     * @param object object
     * @return
     */
    private static boolean setFilterCondition(String filtercondition, String relateEntityId, DynamicObject object) {
        // Converts raw FilterCondition JSON into the form wrapped by node id:
        // '{"filterRow":[...]}' with id 100 becomes '{"100":{"filterRow":[...]}}'. Text that does
        // not start with the filterRow key is left as it is and false is returned; empty text is
        // left as it is and true is returned. buildFilterDesc and compareFieldFilterControls read
        // the wrapped form.
        if (HRStringUtils.isNotEmpty(filtercondition)) {
            if (!filtercondition.startsWith("{\"filterRow")) {
                return false;
            }
            //重新封装过滤条件
            FilterCondition fc = SerializationUtils.fromJsonString(filtercondition, FilterCondition.class);
            Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(16);
            conditionMap.put(relateEntityId, fc);
            String newFiltercondition = SerializationUtils.toJsonString(conditionMap);
            object.set("filtercondition", newFiltercondition);
        }
        return true;
    }


    /**
     * 设置过滤条件，将map中的key变成新的id
     * @param filtercondition filtercondition
     * @param relateEntityId relateEntityId
     * @param object object
     * @return
     */
    private static boolean setFilterConditionNew(String filtercondition, String relateEntityId, DynamicObject object) {
        // Same wrapping as setFilterCondition but without the raw-format check, so any non-empty
        // text is parsed as a FilterCondition. It returns true whenever parsing succeeds.
        if (HRStringUtils.isNotEmpty(filtercondition)) {
            //重新封装过滤条件
            FilterCondition fc = SerializationUtils.fromJsonString(filtercondition, FilterCondition.class);
            Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(16);
            conditionMap.put(relateEntityId, fc);
            String newFiltercondition = SerializationUtils.toJsonString(conditionMap);
            object.set("filtercondition", newFiltercondition);
        }
        return true;
    }


    /**
     * 处理主分录关系数据
     * @param entityMapping entityMapping
     * @param mainDy mainDy
     * @param parentNumber parentNumber
     * @param sonNumber sonNumber
     */
    private static void getEntryentity(DynamicObject entityMapping, DynamicObject mainDy, String parentNumber, String sonNumber) {
        // Copies each sub-entry of the old config (parent field, child field) into a join row on
        // the new node. Display names are resolved from "entity.field" paths and the condition
        // label is loaded from resources. Rows are added to the entryentity collection obtained
        // for mainDy.
        DynamicObjectCollection subentryentity = entityMapping.getDynamicObjectCollection("subentryentity");
        //将实体下的子集数据先生成
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObjectCollection dynamicObjects = tplvariableconfig.generateEmptyEntryCollection(mainDy, "entryentity");
        for (DynamicObject dynamicObject : subentryentity) {
            String parentEntityField = dynamicObject.getString("parententityfield");
            String entityField = dynamicObject.getString("entityfield");
            DynamicObject entryEntity = tplvariableconfig.generateEmptyEntryDynamicObject("entryentity");
            entryEntity.set("parentfield", parentEntityField);
            entryEntity.set("sonfield", entityField);
            entryEntity.set("parentfieldname", EntityFieldTreeUtil.getDisplayNameContainsEntry(parentNumber + "." + parentEntityField,false));
            entryEntity.set("sonfieldname", EntityFieldTreeUtil.getDisplayNameContainsEntry(sonNumber + "." + entityField,false));
            entryEntity.set("fieldcondition", ResManager.loadKDString("等于", "TplVariableConfigPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            dynamicObjects.add(entryEntity);
        }
    }

    /**
     * 处理主分录关系数据
     * @param entryDynamicObject entryDynamicObject
     */
    private static void getEntryentityEntry(List<DynamicObject> entryDynamicObject) {
        //将实体下的子集数据先生成
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // Each entry node gets exactly one join row matching id to id, with the same
        // resource-loaded condition label used for entity joins.
        for (DynamicObject dynamicObject : entryDynamicObject) {
            DynamicObjectCollection dynamicObjects = tplvariableconfig.generateEmptyEntryCollection(dynamicObject, "entryentity");
            DynamicObject entryEntity = tplvariableconfig.generateEmptyEntryDynamicObject("entryentity");
            entryEntity.set("parentfield", "id");
            entryEntity.set("sonfield", "id");
            entryEntity.set("parentfieldname", "id");
            entryEntity.set("sonfieldname", "id");
            entryEntity.set("fieldcondition", ResManager.loadKDString("等于", "TplVariableConfigPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            dynamicObjects.add(entryEntity);
        }
    }

    /**
     * 处理分录
     * @param entityNumber 实体编码
     * @param parentId 父id
     */
    private static List<DynamicObject> getEntryDynamicObject(String entityNumber, Long parentId) {
        // Creates one entry node per entry property among the entity's top-level properties. An
        // entry is skipped if its display name or item-type alias is missing, and all are skipped
        // if the entity itself has no display name. Names are taken in the current locale, and
        // entries nested inside entries are not visited.
        ArrayList<DynamicObject> entrys = Lists.newArrayListWithCapacity(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                String alias = ((EntryProp)property).getDynamicCollectionItemPropertyType().getAlias();
                //将分录本身的名称设置为displayName,将分录本身的系统名字设置为分录后缀
                if (Objects.isNull(property.getDisplayName()) || HRStringUtils.isEmpty(alias)
                        || Objects.isNull(dataEntityType.getDisplayName())) {
                    continue;
                }
                DynamicObject dynamicObject = genTplEntryDynamicObject(
                        entityNumber, dataEntityType.getDisplayName().getLocaleValue(),
                        property.getDisplayName().getLocaleValue(), property.getName(), parentId);
                entrys.add(dynamicObject);
            }
        }
        return entrys;
    }

    /**
     * 构建实体业务对象
     * @param entityNumber 实体编码
     * @param parentNumber 父实体编码
     * @return
     */
    private static DynamicObject genTplDynamicObject(String entityNumber, String parentNumber) {
        // The id is allocated up front so that mapping rows and child nodes can reference the node
        // before it is saved. Parent and child entities are set from entity numbers, and org,
        // control strategy and status are set to fixed values.
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        long[] longIds = DBServiceHelper.genLongIds("hrcs_tplvariableconfig", 1);
        DynamicObject dynamicObject = tplvariableconfig.generateEmptyDynamicObject();
        dynamicObject.set("id", longIds[0]);
        dynamicObject.set("parententity", parentNumber);
        dynamicObject.set("sonentity", entityNumber);
        dynamicObject.set("mainentity", "hlcm_contractapplybase");
        dynamicObject.set("createorg", getOrgRootId());
        dynamicObject.set("ctrlstrategy", "5");
        dynamicObject.set("isentry", "0");
        dynamicObject.set("status", "C");
        return dynamicObject;
    }

    /**
     * 构建分录业务对象
     * @param parentNumber 父实体业务对象
     * @param parentName 父实体业务对象名称
     * @param entryName 分录名称
     * @param entryNumber 分录编码
     * @param parentId 父id
     * @return
     */
    private static DynamicObject genTplEntryDynamicObject(String parentNumber, String parentName, String entryName, String entryNumber, Long parentId) {
        // Entry nodes are built the same way but with no id assigned here. entrynumber becomes
        // "entity.entryKey" and entryname "entity name.entry name"; for entity "a" with entry "b"
        // the number is "a.b".
        HRBaseServiceHelper tplvariableconfig = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject dynamicObject = tplvariableconfig.generateEmptyDynamicObject();
        dynamicObject.set("parentid", parentId);
        dynamicObject.set("parententity", parentNumber);
        dynamicObject.set("mainentity", "hlcm_contractapplybase");
        dynamicObject.set("createorg", getOrgRootId());
        dynamicObject.set("ctrlstrategy", "5");
        dynamicObject.set("isentry", "1");
        dynamicObject.set("status", "C");
        dynamicObject.set("entrynumber", parentNumber + "." + entryNumber);
        dynamicObject.set("entryname", parentName + "." + entryName);
        return dynamicObject;
    }

    /**
     * 获取组织树根节点id
     * @return
     */
    public static String getOrgRootId() {
        // Returns the root node id of the organization view numbered "11". Each generated node
        // calls this once, which means one service call per node.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("11");
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode.getId();
    }

    /**
     * 获取合同单主实体根节点
     * @param formNumber 单据编码
     * @return
     */
    public static String getRootId(String formNumber) {
        // Dereferences the main entity root without a null check, so the root must exist.
        // generateVariable and setCommonVariableProperty call this for each contract-apply entry.
        DynamicObject tplVariableMainEntity = getTplVariableMainEntity(formNumber);
        return tplVariableMainEntity.getPkValue().toString();
    }


    /**
     * 获取业务对象的路径
     * @param tplVariableConfigMap tplVariableConfigMap
     * @param parentId 父id
     * @param pathList 路径
     * @return
     */
    public static ArrayList<String> getEntityLongPath(long parentId, ArrayList<String> pathList, Map<Long, DynamicObject> tplVariableConfigMap) {
        //条件
        if (parentId == 0) {
            // Id 0 is the parent of roots, so the upward walk ends there.
            return pathList;
        }
        // Walks parentid links upward from parentId, appending each node's display name, so the
        // list ends up child first: for C under B under A under 0 it gains [C, B, A]. The walk
        // also stops when an id is missing from the map; in that case the extra database lookup
        // below does not change the returned list. Names come from longNameCach when present.
        DynamicObject entityByParentId = tplVariableConfigMap.get(parentId);
        if (entityByParentId == null) {
            try {
                entityByParentId = getTplVariableConfig(parentId);
                if (entityByParentId != null) {
                    return pathList;
                }
            } catch (Exception exception) {
                LOGGER.error("getEntityLongPath error parentid={}", parentId);
                return pathList;
            }
            return pathList;
        } else {
            String localeValue = longNameCach.get(parentId + Lang.get().toString());
            if (HRStringUtils.isEmpty(localeValue)) {
                String isEntry = entityByParentId.getString("isentry");
                // Entry nodes take the display name of the entry property named after the dot in
                // entrynumber. They fall back to the property key when the display name holds no
                // language values.
                if (HRStringUtils.equals("1", isEntry)) {
                    String entryNumber = entityByParentId.getString("entrynumber");
                    String[] split = entryNumber.split("\\.");
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(split[0]);
                    LocaleString displayName = dataEntityType.getProperty(split[1]).getDisplayName();
                    if (displayName.size() == 0) {
                        localeValue = dataEntityType.getProperty(split[1]).getName();
                    } else {
                        localeValue = displayName.getLocaleValue();
                    }
                    pathList.add(localeValue);
                    longNameCach.put(parentId + Lang.get().toString(), localeValue);
                } else {
                    // Entity nodes use the linked entity's name in the current locale, and the
                    // same value is cached under the id-plus-language key.
                    pathList.add(entityByParentId.getDynamicObject("sonentity").getLocaleString("name").getLocaleValue());
                    longNameCach.put(parentId + Lang.get().toString(), entityByParentId.getDynamicObject("sonentity").getLocaleString("name").getLocaleValue());
                }
            } else {
                pathList.add(localeValue);
            }
        }
        //递归
        getEntityLongPath(entityByParentId.getLong("parentid"), pathList, tplVariableConfigMap);
        return pathList;
    }

    /**
     * 获取业务对象展示的路径
     * @param tplVariableConfigMap tplVariableConfigMap
     * @param parentId 父id
     * @param pathList 路径
     * @return
     */
    public static String getdisplayEntityPath(long parentId, ArrayList<String> pathList, Map<Long, DynamicObject> tplVariableConfigMap) {
        //条件
        if (CollectionUtils.isEmpty(tplVariableConfigMap)) {
            // An empty map is replaced by every config node, loaded in one query.
            tplVariableConfigMap = getAllTplVariableConfigMap();
        }
        getEntityLongPath(parentId, pathList, tplVariableConfigMap);
        // Reversing gives root-first order, so [C, B, A] is joined as "A.B.C".
        Collections.reverse(pathList);
        return String.join(".", pathList);
    }

    /**
     * 根据变量维护表id获取变量维护数据
     * @param pkvalue 变量维护表id
     * @return DynamicObject
     */
    public static DynamicObject getCommonVariable(Object pkvalue) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
        return baseServiceHelper.queryOne(pkvalue);
    }

    /**
     * 获取筛选字段
     * @param fieldColumns fieldColumns,column不能修改值
     * @param tplVariableConfig 业务对象
     * @param entryFlag 分录标记
     * @return list
     */
    public static List<Map<String, Object>> getFilterField(List<Map<String, Object>> fieldColumns, DynamicObject tplVariableConfig, String entryFlag) {
        // Handles entry nodes (flag "1") only, keeping the field columns whose entryEntity equals
        // the entry key after the dot in entrynumber. Any other flag returns null, and the input
        // list is left unchanged.
        if ("1".equals(entryFlag)) {
            String entryNumber = tplVariableConfig.getString("entrynumber");
            String[] split = entryNumber.split("\\.");
            HRCloudServiceHelper.getAllHRCloudId();
            List<Map<String, Object>> fieldList = fieldColumns.stream().filter(fieldMap -> {
                String entryEntity = (String) fieldMap.get("entryEntity");
                if (HRStringUtils.equals(entryEntity, split[1])) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
            return fieldList;
        }
        return null;
    }

    /**
     * 构建过滤条件描述
     * @param msg msg
     * @param entityNumber entityNumber
     * @param filterConditionAllMapStr filterConditionAllMapStr
     * @param relateEntityId relateEntityId
     * @return String
     */
    public static String buildFilterDesc(String msg, String entityNumber, String filterConditionAllMapStr, String relateEntityId) {
        // Empty text returns msg unchanged. Otherwise the JSON is the wrapped form, and only the
        // condition stored under relateEntityId is described. A missing id, an empty condition or
        // a condition with no filter rows also returns msg unchanged.
        if (StringUtils.isEmpty(filterConditionAllMapStr)) {
            return msg;
        }
        Map<String, Map<String, Object>> filterMapAll = SerializationUtils.fromJsonString(filterConditionAllMapStr, Map.class);
        // Keys are node ids as strings, because JSON object keys are text.
        Map<String, Object> filterMap = filterMapAll.get(relateEntityId);
        if (filterMap != null && !filterMap.isEmpty()) {
            // Serializing the generic map and parsing it again turns it into a FilterCondition.
            String filterCondition = SerializationUtils.toJsonString(filterMap);
            FilterCondition fc = SerializationUtils.fromJsonString(filterCondition, FilterCondition.class);
            if (kd.bos.util.CollectionUtils.isEmpty(fc.getFilterRow())) {
                return msg;
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, fc);
            filterBuilder.buildFilter();
            // FilterBuilder resolves the rows against the entity's metadata to produce readable
            // text, and runs of whitespace are collapsed to single spaces.
            String orgFilterDesc = filterBuilder.getFilterStringDesc().replaceAll("\\s+", " ");
            String filterMsg = ResManager.loadKDString("过滤条件：%s", "KeywordMappingPlugin_5", "hrmp-hrcs-formplugin", new Object[0]);
            String localeFilterMsg = String.format(Locale.ROOT, filterMsg, orgFilterDesc);
            // The formatted text is cut four characters before its last closing parenthesis and
            // its first opening parenthesis is removed. The result is appended to msg after a CRLF
            // line break.
            int useMsgIndex = localeFilterMsg.lastIndexOf(")") - 4;
            String useLocaleStr = localeFilterMsg.substring(0, useMsgIndex).replaceFirst("\\(", "");
            return msg + "\r\n" + useLocaleStr;
        }
        return msg;
    }


    /**
     * 判断当前字段是否是多语言
     * @param metadata metadata
     * @param entityFiled entityFiled
     * @return String
     */
    public static boolean judgeMultiLang(EntityMetadata metadata, String entityFiled) {
        // Compares only the last dotted segment, so "org.name" is looked up as "name" among the
        // metadata's items. It returns true only when an item with that key is a multilingual text
        // field, and false for null metadata or items.
        String field = "";
        if (entityFiled.contains(".")) {
            field = entityFiled.substring(entityFiled.lastIndexOf(".") + 1);
        } else {
            field = entityFiled;
        }
        if (metadata == null) {
            return false;
        }
        List<EntityItem<?>> entityItems = metadata.getItems();
        if (entityItems == null) {
            return false;
        }
        for (EntityItem<?> entityItem : entityItems) {
            if (HRStringUtils.equals(entityItem.getKey(), field)
                && entityItem instanceof MuliLangTextField) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取业务路径
     * @param formNumber formNumber
     * @param split split
     * @param pathList pathList
     */
    public static void getPrePathList(String formNumber, String[] split, ArrayList<String> pathList) {
            // Appends field display names for a dotted field path in current-locale text, field
            // first, then sub-field. A formNumber with a dot names an entry as "entity.entryKey":
            // split[1] is read from that entry's row type, and split[2], when present and split[1]
            // is base data, from the referenced type. Otherwise split[0] is read from the entity
            // and split[1] from the base data it references. It returns early when the property is
            // not an entry, the entity is unknown or the field is missing.
            if (formNumber.contains(".")) {
                String[] entryStr = formNumber.split("\\.");
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entryStr[0]);
                DynamicProperty property = dataEntityType.getProperty(entryStr[1]);
                if (!(property instanceof EntryProp)) {
                    return;
                }
                DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                String localeValue = entryProp.getProperty(split[1]).getDisplayName().getLocaleValue();
                pathList.add(localeValue);
                if (split.length > 2) {
                    DynamicProperty entryPropProperty = entryProp.getProperty(split[1]);
                    if (entryPropProperty instanceof BasedataProp) {
                        DataEntityPropertyCollection sonBaseDataProps = ((BasedataProp) entryPropProperty).getComplexType().getProperties();
                        String subLocaleValue = (sonBaseDataProps.get(split[2])).getDisplayName().getLocaleValue();
                        pathList.add(subLocaleValue);
                    }
                }
            } else {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNumber);
                if (dataEntityType == null) {
                    return;
                }
                if (dataEntityType.getProperty(split[0]) == null) {
                    return;
                }
                String localeValue = dataEntityType.getProperty(split[0]).getDisplayName().getLocaleValue();
                pathList.add(localeValue);
                if (split.length > 1) {
                    DynamicProperty property = dataEntityType.getProperty(split[0]);
                    if (property instanceof BasedataProp) {
                        DataEntityPropertyCollection sonBaseDataProps = ((BasedataProp) property).getComplexType().getProperties();
                        String subLocaleValue = (sonBaseDataProps.get(split[1])).getDisplayName().getLocaleValue();
                        pathList.add(subLocaleValue);
                    }
                }
            }
    }

    /**
     * 正则匹配变量，根据关键字表获取到变量关联关系
     * @param keywords keywords
     * @param mainEntityNumber mainEntityNumber
     * @return KeyWordMappingParam
     */
    public static KeyWordMappingParam matchingVariable(List<String> keywords, String mainEntityNumber) {
        // Maps each "${word}" keyword to the single enabled common variable of the main entity
        // whose name equals the word in some language. Keywords are trimmed to the text between
        // the first '{' and the first '}'. Zero or several matching variables give an entry
        // holding only the placeholder.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
        KeyWordMappingParam mappingParam = new KeyWordMappingParam();
        DynamicObject[] query = serviceHelper.query("name,multilang", new QFilter[] {new QFilter("mainentity", "=", mainEntityNumber),new QFilter("enable", "=", "1")});
        ArrayList<KeyWordMappingEntryParam> entryList = Lists.newArrayListWithCapacity(16);
        for (String word : keywords) {
            word = word.substring(word.indexOf("{") + 1, word.indexOf("}"));
            ArrayList<KeyWordMappingEntryParam> matchResult = Lists.newArrayListWithCapacity(16);
            langLoop:
            for (DynamicObject dynamicObject : query) {
                ILocaleString name = dynamicObject.getLocaleString("name");
                String multilang = dynamicObject.getString("multilang");
                ArrayList<KeyWordMappingEntryParam> langMatchResult = Lists.newArrayListWithCapacity(16);
                for (Map.Entry<String, String> entry : name.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    //多语言成员编码，不进行对应
                    if ("GLang".equals(key)) {
                        // The "GLang" entry of the name map is skipped, so only per-language
                        // values are compared.
                        continue;
                    }
                    if (value.equals(word)) {
                        KeyWordMappingEntryParam mappingEntryParam = new KeyWordMappingEntryParam();
                        mappingEntryParam.setWordField("${" + word + "}");
                        mappingEntryParam.setCommonVarId((Long) dynamicObject.getPkValue());
                        // The language is recorded only for variables flagged as multilingual; for
                        // others lang stays unset.
                        if ("1".equals(multilang)) {
                            mappingEntryParam.setLang(key);
                        }
                        langMatchResult.add(mappingEntryParam);
                        //单个语言匹配
                    }
                }
                //在多语言中有多种语言出现变量匹配的情况下，优先匹配中文，否则取第一个语种
                if (langMatchResult.size() > 1) {
                    // A variable that matches in several languages still counts once. The zh_CN
                    // match is taken when present, otherwise the first match, so matches in en_US
                    // and zh_CN yield the zh_CN one.
                    List<String> langList = langMatchResult.stream().map(KeyWordMappingEntryParam::getLang).collect(Collectors.toList());
                    if (langList.contains("zh_CN")) {
                        for (KeyWordMappingEntryParam keyWordMappingEntryParam : langMatchResult) {
                            String lang = keyWordMappingEntryParam.getLang();
                            if ("zh_CN".equals(lang)) {
                                matchResult.add(keyWordMappingEntryParam);
                                // Moves on to the next variable once the zh_CN match has been
                                // added.
                                continue langLoop;
                            }
                        }
                    } else {
                        matchResult.add(langMatchResult.get(0));
                    }
                } else if (langMatchResult.size() == 1) {
                    matchResult.addAll(langMatchResult);
                }
            }
            // No choice is made between candidates: if two variables both carry the word as a
            // name, the keyword stays unmapped.
            if (matchResult.size() != 1) {
                KeyWordMappingEntryParam mappingEntryParam = new KeyWordMappingEntryParam();
                mappingEntryParam.setWordField("${" + word + "}");
                entryList.add(mappingEntryParam);
            } else {
                entryList.addAll(matchResult);
            }
        }
        mappingParam.setEntryParam(entryList);
        return mappingParam;
    }

    /**
     * 关键字校验
     * @param url url
     * @param isTempFile isTempFile
     * @return CheckVariableResp
     */
    public static CheckVariableResp keyWordCheck(String url, boolean isTempFile) {
        // 校验失败的关键字
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);
        // 校验成功的关键字
        List<String> successList = Lists.newArrayListWithExpectedSize(10);
        CheckVariableResp checkVariableResp = new CheckVariableResp();
        // Reads the .docx at url, collects the distinct placeholders from its text and checks each
        // one. The result stays true only when every keyword passes. On success all keywords go to
        // successWords; otherwise only the failing ones go to errorWords. try-with-resources
        // closes the document.
        try (XWPFDocument document = HRWordUtils.getXWPFDocumentFromUrl(url, isTempFile)) {
            if (Objects.isNull(document)) {
                // A null document is reported as a business error asking for a .docx upload.
                throw new KDBizException(ResManager.loadKDString("请上传.docx格式文件", "KeywordMappingPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            }
            StringBuffer strFormWord = HRWordUtils.getStringFormWord(document);
            // 获得去重后的关键字
            Set<String> keywordSet = HRWordUtils.getAllKeywords(strFormWord);
            checkVariableResp.setCheckResult(true);
            for (String wordField : keywordSet) {
                String isEnableKeyword = checkWordField(wordField, errorList);
                if ("0".equals(isEnableKeyword)) {
                    checkVariableResp.setCheckResult(false);
                }
            }
            if (checkVariableResp.getCheckResult()) {
                successList.addAll(keywordSet);
                checkVariableResp.setSuccessWords(successList);
            } else {
                checkVariableResp.setErrorWords(errorList);
            }
        } catch (IOException exception) {
           // An IOException is only logged; the response is returned with whatever fields were set
           // before the failure.
           LOGGER.error("read word file error", exception);
        }
        return checkVariableResp;
    }

    /**
     * A keyword fails when it has no closing '}'; for example "${name" gives "0" and is added to
     * errorList. Any keyword containing '}' passes.
     */
    private static String checkWordField(String wordField, List<String> errorList) {
        String isEnableKeyword = "1";
        int endIndex = wordField.indexOf("}");
        if (endIndex == -1) {
            isEnableKeyword = "0";
            errorList.add(wordField);
        }
        return isEnableKeyword;
    }

    /**
     *  根据变量维护表id获取变量维护表信息
     * @param pkValue pkValue
     * @return DynamicObject
     */
    public static DynamicObject getCommonVarById(Object pkValue) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
        return serviceHelper.queryOne(pkValue);
    }

    /**
     * 按父id分组获取业务对象数据
     * @return Map<Long, List<DynamicObject>>
     */
    public static Map<Long, List<DynamicObject>> groupTplvariableByParentId() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject[] relateEntity = serviceHelper.loadDynamicObjectArray(new QFilter[] {});
        // Loads every config node in full and groups them by parentid, so roots sit under key 0
        // and each list holds one parent's direct children.
        return Arrays.stream(relateEntity)
         .collect(Collectors.groupingBy(dy -> dy.getLong("parentid")));
    }

    /**
     * 获取过滤条件和实体的map
     * @param keywordMappingDyColl keywordMappingDyColl
     * @return Map
     */
    public static Map<Long, String> getEntityIdFilterConditionMap(DynamicObjectCollection keywordMappingDyColl) {
        // Maps each entry's relation node id to its filter JSON, skipping entries without a
        // filter. When two entries share a node id, the later one wins.
        HashMap<Long, String> resutlMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : keywordMappingDyColl) {
            if (HRStringUtils.isNotEmpty(dynamicObject.getString("filtercondition"))) {
                resutlMap.put(dynamicObject.getLong("relateentityid"), dynamicObject.getString("filtercondition"));
            }
        }
        return resutlMap;
    }


    /**
     * 保存主实体数据
     * @param mainEntity mainEntity
     */
    public static void saveMainEntity(String mainEntity) {
        // Creates the root config node for mainEntity if none exists. For the contract template
        // form, the existence check looks at the contract-apply root instead, but a new root is
        // still saved with the value passed in.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject tplVariableMainEntity = null;
        if ("hlcm_contracttemplate".equals(mainEntity)) {
            tplVariableMainEntity = KeywordMappingServiceHelper.getTplVariableMainEntity("hlcm_contractapplybase");
        } else {
            tplVariableMainEntity = KeywordMappingServiceHelper.getTplVariableMainEntity(mainEntity);
        }
        if (tplVariableMainEntity == null) {
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            dynamicObject.set("mainentity", mainEntity);
            dynamicObject.set("sonentity", mainEntity);
            dynamicObject.set("isentry", "0");
            // parentid 0 marks the node as a root, which getTplVariableMainEntity filters on.
            dynamicObject.set("parentid", 0);
            serviceHelper.saveOne(dynamicObject);
        }
    }

    /**
     * 删除重复的业务对象
     */
    public static void upgradRepeatData() {
        // Merges duplicate subtrees of the config tree in steps that must run in order. First,
        // mergeTplConfigByParentId gathers every node by depth, starting at the roots (parentid 0)
        // as depth "1", along with its ancestor chain. Next, distinctTplConfig chooses one kept
        // node per group of identical nodes. Finally, mapping rows are repointed and the tree is
        // rebuilt with fresh ids, and the old rows are deleted.
        HashMap<String, List<EsignUpgradTempVo>> dataMap = Maps.newHashMapWithExpectedSize(16);
        //合并业务对象到dataMap,根据树结构和节点一致性获取dataMap,dataMap的key为树的深度
        mergeTplConfigByParentId(0L, new ArrayList<EsignUpgradTempVo>(), 1, dataMap);
        HashMap<Long, List<Long>> replaceMap = Maps.newHashMapWithExpectedSize(16);
        //去除重复数据,替换目标节点为临时父节点
        distinctTplConfig(dataMap, replaceMap);
        // If no duplicates were found, nothing is written and the existing tree stays as it is.
        if (CollectionUtils.isEmpty(replaceMap)) {
            return;
        }
        //替换主表业务对象id
        replaceTempRelateId(replaceMap);
        //generate new tplConfigData
        generateNewTplConfigData(dataMap, replaceMap);
    }

    /**
     * Sets each mapping entry whose relation id is a duplicate to the kept node id, and rebuilds
     * its filter map with only that key. With {10: [11, 12]}, an entry on 12 with filter {"12":
     * {...}} becomes id 10 with {"10": {...}}. Any other keys in the filter map are dropped.
     */
    private static void replaceTempRelateId(HashMap<Long, List<Long>> replaceMap) {
        HRBaseServiceHelper keywordMapping = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] data = keywordMapping.loadDynamicObjectArray(new QFilter[] {});
        for (DynamicObject dynamicObject : data) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                long relateentityid = object.getLong("relateentityid");
                for (Map.Entry<Long, List<Long>> entry : replaceMap.entrySet()) {
                    Long key = entry.getKey();
                    List<Long> value = entry.getValue();
                    if (value.contains(relateentityid)) {
                        object.set("relateentityid", key);
                        String filtercondition = object.getString("filtercondition");
                        if (HRStringUtils.isNotEmpty(filtercondition)) {
                            Map<String, Object> condMap = SerializationUtils.fromJsonString(filtercondition, Map.class);
                            HashMap<String, Object> keyMap = Maps.newHashMapWithExpectedSize(16);
                            keyMap.put(key.toString(), condMap.get(relateentityid + ""));
                            object.set("filtercondition", SerializationUtils.toJsonString(keyMap));
                        }

                    }
                }
            }
        }
        // Every mapping head is loaded and written back, changed or not.
        keywordMapping.update(data);
    }

    /**
     * Same rewrite as replaceTempRelateId, but driven by a one-to-one map from old node id to new
     * node id.
     */
    private static void replaceTempRelateIdNew(HashMap<Long, Long> replaceMap) {
        HRBaseServiceHelper keywordMapping = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] data = keywordMapping.loadDynamicObjectArray(new QFilter[] {});
        for (DynamicObject dynamicObject : data) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                long relateentityid = object.getLong("relateentityid");
                if (replaceMap.containsKey(relateentityid)) {
                    object.set("relateentityid", replaceMap.get(relateentityid));
                    String filtercondition = object.getString("filtercondition");
                    if (HRStringUtils.isNotEmpty(filtercondition)) {
                        Map<String, Object> condMap = SerializationUtils.fromJsonString(filtercondition, Map.class);
                        HashMap<String, Object> keyMap = Maps.newHashMapWithExpectedSize(16);
                        keyMap.put(replaceMap.get(relateentityid).toString(), condMap.get(relateentityid + ""));
                        object.set("filtercondition", SerializationUtils.toJsonString(keyMap));
                    }
                }
            }
        }
        keywordMapping.update(data);
    }

    /**
     * Recreates every kept node below the roots with a new id, level by level, so each parent is
     * recreated before its children. parentIdReplace records old-to-new ids, and is then used to
     * repoint mapping rows. Roots at depth 1 are neither recreated nor deleted.
     */
    private static void generateNewTplConfigData(HashMap<String, List<EsignUpgradTempVo>> dataMap, HashMap<Long, List<Long>> replaceMap) {
        HashMap<Long, Long> parentIdReplace = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        //按深度逐层插入数据
        for (Integer i = 1; i <= dataMap.size(); i++) {
            // Depth keys run from "1" to dataMap.size() without gaps, because
            // mergeTplConfigByParentId adds depth d+1 only below a node at depth d.
            if (i == 1) {
                continue;
            }
            List<EsignUpgradTempVo> esignUpgradTempVos = dataMap.get(i.toString());
            for (EsignUpgradTempVo esignUpgradTempVo : esignUpgradTempVos) {
                String isEntry = esignUpgradTempVo.getIsEntry();
                DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                long[] longIds = DBServiceHelper.genLongIds("hrcs_tplvariableconfig", 1);
                dynamicObject.set("id", longIds[0]);
                //parentID映射
                Long aLong = parentIdReplace.get(esignUpgradTempVo.getParentId());
                // A parent that was already recreated supplies its new id, so old 20 saved as 500
                // gives parentid 500. A root parent is not in the map, so its original id is kept.
                dynamicObject.set("parentid", aLong == null || aLong == 0 ? esignUpgradTempVo.getParentId() : aLong);
                dynamicObject.set("parententity", esignUpgradTempVo.getParentNumber());
                dynamicObject.set("sonentity", esignUpgradTempVo.getEntityNumber());
                dynamicObject.set("mainentity", "hlcm_contractapplybase");
                dynamicObject.set("createorg", KeywordMappingServiceHelper.getOrgRootId());
                dynamicObject.set("ctrlstrategy", "5");
                dynamicObject.set("status", "C");
                dynamicObject.set("entrynumber", esignUpgradTempVo.getEntryNumber());
                dynamicObject.set("entryname", esignUpgradTempVo.getEntryName());
                // The rule and join rows are copied from the old node, and each join row gets the
                // resource-loaded condition label again.
                dynamicObject.set("rule", esignUpgradTempVo.getFilterConditon());
                if (HRStringUtils.equals("1", isEntry)) {
                    dynamicObject.set("isentry", "1");
                } else {
                    dynamicObject.set("isentry", "0");
                }
                DynamicObjectCollection dynamicObjects = serviceHelper.generateEmptyEntryCollection(dynamicObject, "entryentity");
                DynamicObjectCollection mapping = esignUpgradTempVo.getMapping();
                for (DynamicObject entry : mapping) {
                    DynamicObject entryEntity = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
                    entryEntity.set("parentfield", entry.getString("parentfield"));
                    entryEntity.set("sonfield", entry.getString("sonfield"));
                    entryEntity.set("parentfieldname", entry.getString("parentfieldname"));
                    entryEntity.set("sonfieldname", entry.getString("sonfieldname"));
                    entryEntity.set("fieldcondition", ResManager.loadKDString("等于", "TplVariableConfigPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
                    dynamicObjects.add(entryEntity);
                }
                // Nodes are saved one at a time, so each new id is stored before the next depth
                // refers to it as parentid.
                serviceHelper.saveOne(dynamicObject);
                //缓存id映射
                parentIdReplace.put(esignUpgradTempVo.getId(), longIds[0]);
            }

        }
        //更新关键字表的替换id,将老id替换成新id
        replaceTempRelateIdNew(parentIdReplace);
        //删除老id
        Set<Long> longs = parentIdReplace.keySet();
        // Mapping rows were repointed to the new ids just above, after replaceTempRelateId had
        // moved duplicate references onto kept ids. The old id of every recreated node and every
        // duplicate id are then collected for a single delete.
        ArrayList<Long> deleteId = Lists.newArrayListWithCapacity(16);
        deleteId.addAll(longs);
        for (Map.Entry<Long, List<Long>> entry : replaceMap.entrySet()) {
            List<Long> value = entry.getValue();
            deleteId.addAll(value);
        }
        serviceHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", deleteId)});
    }

    /**
     * Processes depths in order. A node duplicates a kept node when both have the same number of
     * ancestors, each ancestor pair compares equal and the nodes themselves compare equal.
     * Duplicates are recorded in replaceMap under the kept node's id. Kept nodes whose parent was
     * recorded as a duplicate are re-parented to that parent's kept node, and each depth's list is
     * replaced by its kept nodes.
     */
    private static void distinctTplConfig(HashMap<String, List<EsignUpgradTempVo>> dataMap, HashMap<Long, List<Long>> replaceMap) {
        //查询并校验是否合并,按照深度
        for (Integer i = 1; i <= dataMap.size(); i++) {
            List<EsignUpgradTempVo> esignUpgradTempVos = dataMap.get(i.toString());
            ArrayList<EsignUpgradTempVo> targetList = Lists.newArrayListWithCapacity(16);
            for (EsignUpgradTempVo dynamicObject : esignUpgradTempVos) {
                List<EsignUpgradTempVo> parent = dynamicObject.getParent();
                boolean flag = false;
                for (EsignUpgradTempVo object : targetList) {
                    List<EsignUpgradTempVo> parentDealed = object.getParent();
                    // Ancestor chains are compared position by position from the root down; a
                    // chain of different length never matches.
                    if (parent.size() == parentDealed.size()) {
                        boolean parentFlag = true;
                        for (int k = 0; k < parent.size(); k++) {
                            boolean compareTplConfg = compareTplConfg(parent.get(k), parentDealed.get(k));
                            //有一个父不相等就当作不一样
                            if (!compareTplConfg) {
                                parentFlag = false;
                                break;
                            }
                        }
                        if (parentFlag) {
                            boolean compareTplConfg = compareTplConfg(dynamicObject, object);
                            if (compareTplConfg) {
                                //合并同级数据
                                flag = true;
                                // The first duplicate creates the id list for the kept node, and
                                // later ones are appended to it.
                                List<Long> longs = replaceMap.get(object.getId());
                                if (CollectionUtils.isEmpty(longs)) {
                                    ArrayList<Long> repeatIds = Lists.newArrayListWithCapacity(16);
                                    repeatIds.add(dynamicObject.getId());
                                    replaceMap.put(object.getId(), repeatIds);
                                } else {
                                    longs.add(dynamicObject.getId());
                                    replaceMap.put(object.getId(), longs);
                                }
                                break;
                            }
                        }
                    }
                }
                //没有相同的就加入目标列表
                if (!flag) {
                    //更新父id
                    for (Map.Entry<Long, List<Long>> entry : replaceMap.entrySet()) {
                        Long key = entry.getKey();
                        List<Long> value = entry.getValue();
                        // Because depths are processed top-down, a parent's duplicate status is
                        // already in replaceMap when its children are reached.
                        if (value.contains(dynamicObject.getParentId())) {
                            dynamicObject.setParentId(key);
                        }
                    }
                    targetList.add(dynamicObject);
                }
            }
            dataMap.put(i.toString(), targetList);
        }
    }

    /**
     * Returns true when two nodes count as the same. That means both are entry nodes with equal
     * entrynumber and equal filters, or both are entity nodes with equal entity number, the same
     * set of join rows and equal filters. compareFilterControls returns true on a difference,
     * hence the negations.
     */
    private static boolean compareTplConfg(EsignUpgradTempVo from, EsignUpgradTempVo to) {
        String isentry = from.getIsEntry();
        String isentryDealed = to.getIsEntry();
        boolean flag = false;
        String filterConditon = from.getFilterConditon();
        String filterConditonDealed = to.getFilterConditon();
        if (isentry.equals(isentryDealed)) {
            if ("1".equals(isentry)) {
                String entrynumber = from.getEntryNumber();
                String[] split = entrynumber.split("\\.");
                String entrynumberDealed = to.getEntryNumber();
                if (entrynumber.equals(entrynumberDealed)) {
                    // The entity used to parse an entry node's filter is the part of entrynumber
                    // before the dot.
                    boolean filterControls = compareFilterControls(filterConditon, filterConditonDealed, split[0]);
                    if (!filterControls) {
                        flag = true;
                    }
                }
            } else {
                String number = from.getEntityNumber();
                String numberDealed = to.getEntityNumber();
                if (number.equals(numberDealed)) {
                    DynamicObjectCollection entryentity = from.getMapping();
                    DynamicObjectCollection entryentityDealed = to.getMapping();
                    boolean entryFlag = compareTplConfigEntry(entryentity, entryentityDealed);
                    boolean filterControls = compareFilterControls(filterConditon, filterConditonDealed, number);
                    if (!filterControls) {
                        if (entryFlag) {
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Depth-first walk from parentid that records each node under its depth string in dataMap.
     * Each record holds the ancestor list (root first, excluding the node itself), parent number,
     * entity or entry number, rule and join rows. It issues one query per node, and entity nodes
     * must have sonentity set.
     */
    public static void mergeTplConfigByParentId(Long parentid, List<EsignUpgradTempVo> parentDy, Integer deep, HashMap<String, List<EsignUpgradTempVo>> dataMap) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject[] entityByParentId = serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("parentid", "=", parentid)});
        //如果下级没有数据就退出
        for (DynamicObject dynamicObject : entityByParentId) {
            String fieldcondition = dynamicObject.getString("rule");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            EsignUpgradTempVo esignUpgradTempVo = new EsignUpgradTempVo();
            String isentry = dynamicObject.getString("isentry");
            esignUpgradTempVo.setIsEntry(isentry);
            esignUpgradTempVo.setDeep(deep.toString());
            esignUpgradTempVo.setId((Long) dynamicObject.getPkValue());
            esignUpgradTempVo.setFilterConditon(fieldcondition);
            esignUpgradTempVo.setMapping(entryentity);
            esignUpgradTempVo.setParentId(parentid);
            DynamicObject parentDynamicObject = dynamicObject.getDynamicObject("parententity");
            if (parentDynamicObject != null) {
                esignUpgradTempVo.setParentNumber(dynamicObject.getDynamicObject("parententity").getString("number"));
            }
            if (HRStringUtils.equals("1", isentry)) {
                esignUpgradTempVo.setEntryNumber(dynamicObject.getString("entrynumber"));
                esignUpgradTempVo.setEntryName(dynamicObject.getString("entryname"));
            } else {
                String number = dynamicObject.getDynamicObject("sonentity").getString("number");
                esignUpgradTempVo.setEntityNumber(number);
            }
            // A fresh list per child holds the ancestors plus this node, so siblings do not share
            // a growing chain.
            ArrayList<EsignUpgradTempVo> nextParentList = Lists.newArrayList();
            nextParentList.addAll(parentDy);
            // The node's own ancestor list is the caller's list, which does not include the node.
            esignUpgradTempVo.setParent(parentDy);
            nextParentList.add(esignUpgradTempVo);
            List<EsignUpgradTempVo> esignUpgradTempVos = dataMap.get(deep.toString());
            if (CollectionUtils.isEmpty(esignUpgradTempVos)) {
                ArrayList<EsignUpgradTempVo> objects = Lists.newArrayListWithCapacity(16);
                objects.add(esignUpgradTempVo);
                dataMap.put(deep.toString(), objects);
            } else {
                esignUpgradTempVos.add(esignUpgradTempVo);
                dataMap.put(deep.toString(), esignUpgradTempVos);
            }
            int index = deep + 1;
            mergeTplConfigByParentId((Long) dynamicObject.getPkValue(), nextParentList, index, dataMap);
        }
    }

    /**
     * Compares join rows as sets of "parentfield=sonfield" strings, ignoring order and repeats.
     * [id=id, a=b] equals [a=b, id=id, a=b], but [a=b] differs from [a=c].
     */
    private static boolean compareTplConfigEntry(DynamicObjectCollection entryentity, DynamicObjectCollection entryentityDealed) {
        ArrayList<String> entryentityStrList = Lists.newArrayListWithCapacity(16);
        ArrayList<String> entryentityDealedStrList = Lists.newArrayListWithCapacity(16);
        for (DynamicObject dynamicObject : entryentity) {
            String parentfield = dynamicObject.getString("parentfield");
            String sonfield = dynamicObject.getString("sonfield");
            entryentityStrList.add(parentfield + "=" + sonfield);
        }
        for (DynamicObject dynamicObject : entryentityDealed) {
            String parentfield = dynamicObject.getString("parentfield");
            String sonfield = dynamicObject.getString("sonfield");
            entryentityDealedStrList.add(parentfield + "=" + sonfield);
        }
        for (String mappingStr : entryentityStrList) {
            if (!entryentityDealedStrList.contains(mappingStr)) {
                return false;
            }
        }
        for (String mappingStr : entryentityDealedStrList) {
            if (!entryentityStrList.contains(mappingStr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 升级变量维护数据
     */
    public static void commonVariableDataUpgrad() {
        // Scheduled one-off upgrade, run in one transaction, that creates common-variable records
        // from keyword-mapping entries. The template with the literal id is processed first with
        // its variables marked preset, then all other templates. Variable numbers start at 1010
        // and rise by 10. Variables created in the first pass can be reused by equivalent entries
        // in the second. Finishing, or finding nothing to do, disables and deletes the job.
        TXHandle txHandle = TX.required();
        try {
            //变更过滤条件，目前多添加了归属合同单据
            try {
                // A failure in this step is logged and the upgrade continues, whereas later
                // failures roll back the transaction.
                updateMainEntityFilterConditionNew();
            } catch (Exception exception) {
                LOGGER.error("updateMainEntityFilterConditionNew error", exception);
            }
            //获取变量维护数据
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
            //获取业务对象关系
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
            //获取合同模板
            HRBaseServiceHelper templateService = new HRBaseServiceHelper("hlcm_contracttemplate");
            // Preset templates are left out of the emptiness check below.
            DynamicObject[] preSetTemplate = templateService.query("vid", new QFilter[] {new QFilter("issyspreset", "=", "1")});
            List<Object> preSetVids = Arrays.stream(preSetTemplate).map(template -> template
                .get("vid")).collect(Collectors.toList());
            DynamicObject[] query = baseServiceHelper.query(new QFilter[] {new QFilter("contempid", "not in", preSetVids)});
            DynamicObject[] contempTwo = baseServiceHelper.query(new QFilter[] {new QFilter("upgrad", "=", "2") });
            //为之前使用的合同单使用分支
            if (contempTwo != null && contempTwo.length > 0) {
                // Any head already marked "2" (the mark set by generateVariable) makes the job
                // disable and delete itself without further writes.
                ScheduleService.getInstance().getObjectFactory().getScheduleDao().disableSchedule("3R=A901XBN4D");
                ScheduleService.getInstance().getObjectFactory().getScheduleDao().delete("3R=A901XBN4D");
                return;
            }
            if (query == null || query.length == 0) {
                ScheduleService.getInstance().getObjectFactory().getScheduleDao().disableSchedule("3R=A901XBN4D");
                ScheduleService.getInstance().getObjectFactory().getScheduleDao().delete("3R=A901XBN4D");
                return;
            }
            DynamicObject[] templateArr = templateService.query("vid", new QFilter[] {});
            List<Object> templateIds = Arrays.stream(templateArr).map(template -> template.get("vid"))
                .collect(Collectors.toList());
            //查询系统预置的合同模板的关键字
            DynamicObject[] contempIdListPrset = baseServiceHelper.query("upgrad,entryentity.entitynumber,entryentity.iscustomize,entryentity.customizekey,entryentity" +
                ".wordfield,entryentity.relateentityid,entryentity.filtercondition,entryentity.entityfield,entryentity.variableid,entryentity.multlang",
                new QFilter[] {new QFilter("contempid", "=", 1555680070209637376L),new QFilter("upgrad", "!=", "2")});
            // State shared by both passes: processed entries, new variable rows, names used so
            // far, and a map from entry id to the variable id created for it.
            DynamicObjectCollection alerdyDeal = new DynamicObjectCollection();
            DynamicObjectCollection generNewData = new DynamicObjectCollection();
            ArrayList<String> names = Lists.newArrayListWithCapacity(16);
            HashMap<Long, Long> alerdyDealDyAndVar = Maps.newHashMapWithExpectedSize(16);
            Integer number = 1010;
            number = generateVariable(serviceHelper, contempIdListPrset, alerdyDeal, names, number, alerdyDealDyAndVar, generNewData, "1", "0");
            // Removes the element equal to that Long, so the second pass does not process the
            // template again.
            templateIds.remove(1555680070209637376L);
            //查询合同模板的关键字
            DynamicObject[] contempIdList = baseServiceHelper.query("upgrad,entryentity.entitynumber,entryentity.iscustomize,entryentity.customizekey,entryentity" +
                ".wordfield,entryentity.relateentityid,entryentity.filtercondition,entryentity.entityfield,entryentity.variableid,entryentity.multlang",
                new QFilter[] {new QFilter("contempid", "in", templateIds),new QFilter("upgrad", "!=", "2")});
            generateVariable(serviceHelper, contempIdList, alerdyDeal, names, number, alerdyDealDyAndVar, generNewData, "0", "1");
            //数据入库
            serviceHelper.save(generNewData);
            // Mapping heads are written after the new variables they reference through variableid.
            baseServiceHelper.update(contempIdListPrset);
            baseServiceHelper.update(contempIdList);
            initModelUpgradFlag();
            ScheduleService.getInstance().getObjectFactory().getScheduleDao().disableSchedule("3R=A901XBN4D");
            ScheduleService.getInstance().getObjectFactory().getScheduleDao().delete("3R=A901XBN4D");
        } catch (Exception exception) {
            LOGGER.error("commonVariableDataUpgrad error", exception);
            // 事务回滚
            txHandle.markRollback();
            throw new KDException(exception, BosErrorCode.sQL, new Object[] {
                String.format(Locale.ROOT, "Error:%s", exception.getMessage())});
        } finally {
            txHandle.close();
        }
    }

    /**
     * 更新主实例的过滤条件
     */
    public static void updateMainEntityFilterConditionNew() {
        // Runs only when at least one contract-apply mapping entry still has relation id 0. Those
        // entries get EContractConstant.ROOT_ID and their filter wrapped under it, without the
        // raw-format check that setFilterCondition makes.
        boolean flag = false;
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject[] contempIds = baseServiceHelper.query("entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition", new QFilter[] {});
        for (DynamicObject dynamicObject : contempIds) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                String keyWordEntityNumber = object.getString("entitynumber");
                Long relateentityid = object.getLong("relateentityid");
                if ("hlcm_contractapplybase".equals(keyWordEntityNumber) && relateentityid == 0) {
                    flag = true;
                }
            }
        }
        if (!flag) {
            return;
        }
        for (DynamicObject dynamicObject : contempIds) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                String keyWordEntityNumber = object.getString("entitynumber");
                Long relateentityid = object.getLong("relateentityid");
                if ("hlcm_contractapplybase".equals(keyWordEntityNumber) && relateentityid == 0) {
                    object.set("relateentityid", EContractConstant.ROOT_ID);
                    String filtercondition = object.getString("filtercondition");
                    if (!setFilterConditionNew(filtercondition, EContractConstant.ROOT_ID.toString(), object)) {
                        continue;
                    }
                }
            }
        }
        baseServiceHelper.update(contempIds);
    }

    /**
     * For each mapping entry, either reuses a variable already created for an equivalent entry or
     * creates a new one, then writes the variable id onto the entry. Each head is marked upgrad
     * "2". Returns the next free number.
     */
    private static Integer generateVariable(HRBaseServiceHelper serviceHelper, DynamicObject[] contempIdList, DynamicObjectCollection alerdyDeal, ArrayList<String> names, Integer number,
                                            HashMap<Long, Long> alerdyDealDyAndVar, DynamicObjectCollection generNewData, String issyspreset, String varUpgradFlag) {
        HashMap<Long, DynamicObject> allTplVariableConfigMap = getAllTplVariableConfigMap();
        for (DynamicObject contemp : contempIdList) {
            DynamicObjectCollection dynamicObjectCollection = contemp.getDynamicObjectCollection("entryentity");
            contemp.set("upgrad", "2");
            for (DynamicObject contempId : dynamicObjectCollection) {
                String entityField = contempId.getString("entityfield");
                String entityNumber = contempId.getString("entitynumber");
                String filterCondition = contempId.getString("filtercondition");
                String wordfield = contempId.getString("wordfield");
                Long relateEntityId = contempId.getLong("relateentityid");
                // Contract-apply entries are repointed to the main entity root, which is read from
                // the database twice here.
                if ("hlcm_contractapplybase".equals(entityNumber)) {
                    contempId.set("relateentityid", Long.valueOf(getRootId("hlcm_contractapplybase")));
                    relateEntityId = Long.valueOf(getRootId("hlcm_contractapplybase"));
                }
                String isCustomize = contempId.getString("iscustomize");
                String customizekey = contempId.getString("customizekey");
                // Non-customized entries of other entities that have no relation node are skipped
                // and get no variable.
                if (!"hlcm_contractapplybase".equals(entityNumber) && relateEntityId == 0 && !"1".equals(isCustomize)) {
                    continue;
                }
                boolean flag = false;
                for (DynamicObject dynamicObject : alerdyDeal) {
                    String entityFieldDealed = dynamicObject.getString("entityfield");
                    String entityNumberDealed = dynamicObject.getString("entitynumber");
                    String filterConditionDealed = dynamicObject.getString("filtercondition");
                    Long relateEntityIdDealed = dynamicObject.getLong("relateentityid");
                    dynamicObject.getString("wordfield");
                    String isCustomizeDealed = dynamicObject.getString("iscustomize");
                    String customizekeyDealed = dynamicObject.getString("customizekey");
                    //多语言单字段
                    String multlang = dynamicObject.getString("multlang");
                    // Two customized entries match only when their customize keys are equal. A
                    // customized entry and a non-customized entry never match.
                    if (HRStringUtils.equals("1", isCustomizeDealed) && HRStringUtils.equals("1", isCustomize)) {
                        if (!customizekey.equals(customizekeyDealed)) {
                            continue;
                        }
                        // Reuses the variable id stored for the matched processed entry.
                        contempId.set("variableid", alerdyDealDyAndVar.get(dynamicObject.getPkValue()));
                        flag = true;
                        break;
                    } else if (HRStringUtils.equals("1", isCustomizeDealed) || HRStringUtils.equals("1", isCustomize)) {
                        continue;
                    } else if (!entityField.equals(entityFieldDealed) || !relateEntityId.equals(relateEntityIdDealed) || !entityNumber.equals(entityNumberDealed)) {
                        continue;
                    } else if (compareFieldFilterControls(filterCondition, filterConditionDealed, entityNumberDealed)) {
                        continue;
                    } else {
                        // Reached only when both entries are non-customized, with equal field,
                        // relation id and entity number and equivalent filters
                        // (compareFieldFilterControls returns true on a difference).
                        if ("hlcm_contractapplybase".equals(entityNumber)) {
                            contempId.set("relateentityid", getRootId("hlcm_contractapplybase"));
                        }
                        contempId.set("variableid", alerdyDealDyAndVar.get(dynamicObject.getPkValue()));
                        contempId.set("multlang", multlang);
                        flag = true;
                        break;
                    }
                }
                // Existing names are grouped by the text before their first underscore, so
                // "amount" and "amount_1" fall in one group. The grouping is rebuilt for every
                // entry.
                Map<String, List<String>> collect = names.stream().collect(Collectors.groupingBy(name -> {
                    if (name.contains("_")) {
                        return name.substring(0, name.indexOf("_"));
                    } else {
                        return name;
                    }
                }));
                if (!flag) {
                    DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
                    //获取名称，如果重复就添加后缀
                    String name = wordfield.substring(wordfield.indexOf("{") + 1, wordfield.indexOf("}"));
                    long[] longIds = DBServiceHelper.genLongIds("hrcs_commonvariable", 1);
                    dynamicObject.set("id", longIds[0]);
                    if (collect.containsKey(name)) {
                        List<String> values = collect.get(name);
                        // A clashing name takes the group size as suffix: with "amount" taken it
                        // becomes "amount_1", and the next clash becomes "amount_2".
                        name = name + "_" + values.size();
                        names.add(name);
                        setCommonVariableProperty(number, entityField, entityNumber, filterCondition, relateEntityId, isCustomize, customizekey, dynamicObject, name, issyspreset,
                            allTplVariableConfigMap, contempId, varUpgradFlag);
                    } else {
                        names.add(name);
                        setCommonVariableProperty(number, entityField, entityNumber, filterCondition, relateEntityId, isCustomize, customizekey, dynamicObject, name, issyspreset,
                            allTplVariableConfigMap, contempId, varUpgradFlag);
                    }
                    // The new variable id is stored against this entry's primary key, so later
                    // equivalent entries pick it up.
                    alerdyDealDyAndVar.put((Long) contempId.getPkValue(), longIds[0]);
                    contempId.set("variableid", longIds[0]);
                    //记录已处理的关键字分录
                    alerdyDeal.add(contempId);
                    generNewData.add(dynamicObject);
                    // Each new variable advances the number by 10, for example 1010 then 1020.
                    number = number + 10;
                }
            }
        }
        return number;
    }

    /**
     * Fills a new variable record. Its number is the counter plus "_S" (1010 becomes "1010_S"),
     * and its name and description are the derived name. Customized entries store their key with
     * value way "2". Other entries store way "1", plus relation node, field, entity, filter,
     * display path, rule text and multilingual flag. If reading the relation node throws, the
     * method returns early and enable, status, preset flag and main entity stay unset.
     */
    private static void setCommonVariableProperty(int number, String entityField, String entityNumber, String filterCondition, Long relateEntityId, String isCustomize,
                                                  String customizekey, DynamicObject dynamicObject, String name, String issyspreset, HashMap<Long, DynamicObject> allTplVariableConfigMap, DynamicObject contempId, String varUpgradFlag) {
        dynamicObject.set("number", number + "_S");
        dynamicObject.set("name", name);
        dynamicObject.set("description", name);
        if (HRStringUtils.equals("1", isCustomize)) {
            dynamicObject.set("custkey", customizekey);
            dynamicObject.set("getvalueway", "2");
        } else {
            dynamicObject.set("getvalueway", "1");
            if ("hlcm_contractapplybase".equals(entityNumber)) {
                dynamicObject.set("relateentityid", getRootId("hlcm_contractapplybase"));
            } else {
                dynamicObject.set("relateentityid", relateEntityId);
            }
            dynamicObject.set("entityfield", entityField);
            dynamicObject.set("entitynumber", entityNumber);
            dynamicObject.set("filtercondition", filterCondition);
            DynamicObject tplVariableConfig = null;
            try {
                tplVariableConfig = KeywordMappingServiceHelper.getTplVariableConfig(relateEntityId);
            } catch (Exception exception) {
                LOGGER.error("getTplVariableConfig err relateEntityId={}", relateEntityId);
                return;
            }
            String isEntry = tplVariableConfig.getString("isentry");
            String entryNumber = tplVariableConfig.getString("entrynumber");
            ArrayList<String> pathList = Lists.newArrayListWithCapacity(16);
            String[] split = entityField.split("\\.");
            if ("1".equals(isEntry)) {
                KeywordMappingServiceHelper.getPrePathList(entryNumber, split, pathList);
            } else {
                KeywordMappingServiceHelper.getPrePathList(entityNumber, split, pathList);
            }
            // Field names were appended field first and are reversed here. getdisplayEntityPath
            // then appends node names and reverses the whole list. For field "org.name" on node C
            // under B under A, [name, org] plus [C, B, A] ends as "A.B.C.org.name", written with
            // display names.
            Collections.reverse(pathList);
            String entityPath = KeywordMappingServiceHelper.getdisplayEntityPath(relateEntityId, pathList, allTplVariableConfigMap);
            String entityMsg = ResManager.loadKDString("业务对象属性：", "CommonVariablePlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
            // The rule text is the resource-loaded prefix plus the path, followed on a new line by
            // the filter description when the filter map holds a condition for this node.
            String buildFilterDesc = buildFilterDesc(entityMsg + entityPath, entityNumber, filterCondition, relateEntityId.toString());
            dynamicObject.set("entityproperty", entityPath);
            dynamicObject.set("ruletext", buildFilterDesc);
            //判断字段是否支持多语言
            String muliLang = KeywordMappingServiceHelper.getMuliLang(entityNumber, entityField.split("\\."));
            dynamicObject.set("multilang", muliLang);
            // For multilingual fields, the mapping entry's language is set to zh_CN.
            if ("1".equals(muliLang)) {
                contempId.set("multlang", "zh_CN");
            }
        }
        dynamicObject.set("enable", "1");
        dynamicObject.set("variableupgradflag", varUpgradFlag);
        dynamicObject.set("status", "C");
        dynamicObject.set("issyspreset", issyspreset);
        dynamicObject.set("mainentity", "hlcm_contractapplybase");
    }

    /**
     * Follows a dotted field path through metadata and returns "1" when its last segment is a
     * multilingual text property, else "0". A single segment is checked on the entity itself.
     * Longer paths descend through entry row types or referenced base data, so "org.name" reads
     * org's base entity and checks its name property. Any other property type before the end gives
     * "0".
     */
    public static String getMuliLang(String entityNumber, String[] split) {
        int index = 0;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(split[index]);
        if (split.length - 1 == index) {
            if (iDataEntityProperty instanceof MuliLangTextProp) {
                return "1";
            } else {
                return "0";
            }
        } else {
            if (iDataEntityProperty instanceof EntryProp) {
                return entryEntity(split, index, iDataEntityProperty);
            } else if (iDataEntityProperty instanceof BasedataProp) {
                LOGGER.info("split:{},field:{},fieldvalue:{}", split, split[index]);
                return baseDataEntity(split, index, iDataEntityProperty);
            } else {
                return "0";
            }
        }
    }

    /**
     * index moves to the next segment, which is looked up in the entry's row type. At the last
     * segment the multilingual check is made; otherwise the walk continues into nested entries or
     * base data.
     */
    public static String entryEntity(String[] split, int index, IDataEntityProperty iDataEntityProperty) {
        index = index + 1;
        if (split.length - 1 == index) {
            DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType();
            DynamicProperty property = dynamicCollectionItemPropertyType.getProperty(split[index]);
            if (property instanceof MuliLangTextProp) {
                return "1";
            } else {
                return "0";
            }
        } else {
            DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType();
            DynamicProperty property = dynamicCollectionItemPropertyType.getProperty(split[index]);
            if (property instanceof EntryProp) {
                return entryEntity(split, index, property);
            } else if (property instanceof BasedataProp) {
                return baseDataEntity(split, index, property);
            } else {
                return "0";
            }
        }
    }

    /**
     * Like entryEntity, but the next segment is looked up in the metadata of the entity that the
     * base data property references.
     */
    public static String baseDataEntity(String[] split, int index, IDataEntityProperty iDataEntityProperty) {
        index = index + 1;
        if (split.length - 1 == index) {
            String baseEntityId = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            IDataEntityProperty subEntityProperty = properties.get(split[index]);
            if (subEntityProperty instanceof MuliLangTextProp) {
                return "1";
            } else {
                return "0";
            }
        } else {
            String baseEntityId = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            IDataEntityProperty subEntityProperty = properties.get(split[index]);
            if (subEntityProperty instanceof EntryProp) {
                return entryEntity(split, index, subEntityProperty);
            } else if (subEntityProperty instanceof BasedataProp) {
                return baseDataEntity(split, index, subEntityProperty);
            } else {
                return "0";
            }
        }
    }

    /**
     * COMPARE FILTER CONTROLS.
     * @param currentFilterCondition currentFilterCondition
     * @param filterConditionDealed filterConditionDealed
     * @param entityNumber entityNumber
     * @return
     */
    public static boolean compareFilterControls(String currentFilterCondition, String filterConditionDealed, String entityNumber) {
        // Returns true when the two filters differ. An empty condition becomes the placeholder 1 =
        // 1, so two empty conditions are equal, while empty and non-empty differ. Filters are
        // compared by serialized text, so the same rows in a different order count as different.
        // If either side converts to null, the result is false.
        QFilter newQFilter;
        if (HRStringUtils.isEmpty(currentFilterCondition)) {
            newQFilter = new QFilter("1", "=", "1");
        } else {
            newQFilter = convertJsonToQFilter(entityNumber, currentFilterCondition);
        }
        QFilter oldQFilter;
        if (HRStringUtils.isEmpty(filterConditionDealed)) {
            oldQFilter = new QFilter("1", "=", "1");
        } else {
            oldQFilter = convertJsonToQFilter(entityNumber, filterConditionDealed);
        }
        if (newQFilter != null && oldQFilter != null) {
            String newQFilterStr = newQFilter.toSerializedString();
            String oldQFilterStr = oldQFilter.toSerializedString();
            boolean equals = oldQFilterStr.equals(newQFilterStr);
            if (!equals) {
                return true;
            }
        }
        return false;
    }

    /**
     * compareFieldFilterControls.
     * @param currentFilterCondition currentFilterCondition
     * @param filterConditionDealed filterConditionDealed
     * @param entityNumber entityNumber
     * @return
     */
    public static boolean compareFieldFilterControls(String currentFilterCondition, String filterConditionDealed, String entityNumber) {
        // Same comparison as compareFilterControls, but each side may also be in the wrapped form.
        // A wrapped map is reduced to the value of its last iterated entry and serialized again,
        // so '{"100":{"filterRow":[...]}}' is compared as '{"filterRow":[...]}'.
        QFilter newQFilter;
        if (HRStringUtils.isEmpty(currentFilterCondition)) {
            newQFilter = new QFilter("1", "=", "1");
        } else if (!currentFilterCondition.startsWith("{\"filterRow")) {
            Map<String, Object> filterCondition = SerializationUtils.fromJsonString(currentFilterCondition, Map.class);
            Object value = "";
            for (Map.Entry<String, Object> entry : filterCondition.entrySet()) {
                value = entry.getValue();
            }
            newQFilter =  convertJsonToQFilter(entityNumber,  SerializationUtils.toJsonString(value));
        } else {
            newQFilter = convertJsonToQFilter(entityNumber, currentFilterCondition);
        }
        QFilter oldQFilter;
        if (HRStringUtils.isEmpty(filterConditionDealed)) {
            oldQFilter = new QFilter("1", "=", "1");
        } else if (!filterConditionDealed.startsWith("{\"filterRow")) {
            Map<String, Object> filterCondition = SerializationUtils.fromJsonString(filterConditionDealed, Map.class);
            Object value = "";
            for (Map.Entry<String, Object> entry : filterCondition.entrySet()) {
                value = entry.getValue();
            }
            oldQFilter =  convertJsonToQFilter(entityNumber,  SerializationUtils.toJsonString(value));
        } else {
            oldQFilter = convertJsonToQFilter(entityNumber, filterConditionDealed);
        }
        if (newQFilter != null && oldQFilter != null) {
            String newQFilterStr = newQFilter.toSerializedString();
            String oldQFilterStr = oldQFilter.toSerializedString();
            boolean equals = oldQFilterStr.equals(newQFilterStr);
            if (!equals) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type "1" sets the root's entityupgradflag and any other type sets its variableupgradflag,
     * each only when not already "1", so repeated calls write each flag at most once. The root for
     * formNumber must exist.
     */
    public static void updateModelUpgradFlag(String formNumber, String type) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        DynamicObject tplVariableMainEntity = getTplVariableMainEntity(formNumber);
        String entityupgradflag = tplVariableMainEntity.getString("entityupgradflag");
        String variableupgradflag = tplVariableMainEntity.getString("variableupgradflag");
        if ("1".equals(type)) {
            if ("1".equals(entityupgradflag)) {
                return;
            } else {
                tplVariableMainEntity.set("entityupgradflag", "1");
                serviceHelper.updateOne(tplVariableMainEntity);
            }
        } else {
            if ("1".equals(variableupgradflag)) {
                return;
            } else {
                tplVariableMainEntity.set("variableupgradflag", "1");
                serviceHelper.updateOne(tplVariableMainEntity);
            }
        }
    }

    /**
     * Flags the contract-apply root: the entity flag when any config node is not preset, and the
     * variable flag when any common variable is not preset. Each loop stops at the first such row.
     */
    public static void initModelUpgradFlag() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        HRBaseServiceHelper commonVarHelper = new HRBaseServiceHelper("hrcs_commonvariable");
        DynamicObject[] data = serviceHelper.query("issyspreset", new QFilter[] {});
        for (DynamicObject item : data) {
            Boolean issyspreset = item.getBoolean("issyspreset");
            if (!issyspreset) {
                updateModelUpgradFlag("hlcm_contractapplybase", "1");
                break;
            }
        }
        DynamicObject[] issyspresets = commonVarHelper.query("issyspreset", new QFilter[] {});
        for (DynamicObject item : issyspresets) {
            Boolean issyspreset = item.getBoolean("issyspreset");
            if (!issyspreset) {
                updateModelUpgradFlag("hlcm_contractapplybase", "2");
                break;
            }
        }
    }


}
