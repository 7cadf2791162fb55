/*
 * A paged member grid for a role: each page of user-role relations is fetched from the service
 * layer, mapped into blank rows of the rows collection named by MEMBERENTRY, and written back to
 * the model. Filter and sort settings the grid saves in the page cache are turned from entry field
 * keys into query paths, so getRowCount and getEntryDataEntities apply the same conditions. The
 * role comes from the form's "roleId" custom parameter. A saved client grid state is sent back
 * once, before page data is bound.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

public class RoleAssignMemberEntryGrid extends EntryGrid {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignMemberEntryGrid.class);
    private static final String MEMBERENTRY = "memberentry";
    private static final String MEMBERENTRY_STATE = "memberentryState";
    /**
     * Maps entry field keys to property paths on the relation entity that FilterBuilder resolves;
     * keys that are not listed pass through translateQueryParam unchanged.
     */
    private static final Map<String, String> PROP_NAME = new HashMap<>();

    static {
        PROP_NAME.put("membername", "user.name");
        PROP_NAME.put("membernumber", "user.number");
        PROP_NAME.put("hrbu", "permfile.org.name");
        PROP_NAME.put("isforbidden", "user.isforbidden");
        PROP_NAME.put("creatorname", "creator.name");
    }

    @Override
    public boolean isNeedPaged() {
        return true;
    }

    @Override
    protected void bindPageData(BindingContext bctx) {
        try {
            // The saved state is posted back at most once, because the key is removed after use;
            // any failure is only logged, and binding still goes on.
            String entryStateStr = getView().getPageCache().get(MEMBERENTRY_STATE);
            if (HRStringUtils.isNotEmpty(entryStateStr)) {
                Map<String, Object> state = SerializationUtils.fromJsonString(entryStateStr, Map.class);
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                proxy.postBack(MEMBERENTRY, state);
                getView().getPageCache().remove(MEMBERENTRY_STATE);
            }
        } catch (Exception exception) {
            LOGGER.info("Got error.", exception);
        }
        super.bindPageData(bctx);
    }

    @Override
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        List<QFilter> qFilters = new ArrayList<>();
        String orderBy = null;

        // Each call deserializes a fresh copy from the cache, so the in-place translation never
        // changes the cached JSON.
        EntryQueryParam queryParam = getPageCacheQueryParam();
        if (null != queryParam) {
            // 将查询参数转译为字段名
            translateQueryParam(queryParam);

            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache
                    .getDataEntityType("hrcs_userrolerelat"), queryParam.buildFilterCondition());
            filterBuilder.buildFilter();
            qFilters = filterBuilder.getQFilters();
            // 排序字段
            orderBy = queryParam.getSortItems().stream()
                    .filter(it -> 0 != it.getSortStyle())
                    .map(it -> it.getSortColumnName() + " " + (it.getSortStyle() == 1 ? "ASC" : "DESC"))
                    .reduce("", (it1, it2) -> it1 + " " + it2);
        }
        // 分页查询
        int pageIndex = getEntryState().getCurrentPageIndex() - 1;
        int pageSize = getEntryState().getPageRows();
        LOGGER.info("start get user info by role with params qfilters: {} pageIndex: {} pageSize: {}.",
                qFilters, pageIndex, pageSize);
        DynamicObject[] roles = RoleMemberAssignServiceHelper
                .getUserInfoByRole(getRoleId(), qFilters, orderBy, pageIndex, pageSize);
        LOGGER.info("end get user info by role with results size: {}.", roles.length);
        List<DynamicObject> items = new ArrayList<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolememassign");
        HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
        if (!ObjectUtils.isEmpty(roles)) {
            AtomicInteger index = new AtomicInteger(1);
            for (DynamicObject it : roles) {
                DynamicObject item = serviceHelper.generateEmptyEntryDynamicObject(MEMBERENTRY);
                DynamicObject relation = it;
                // A relation with no user falls back to an empty bos_user object, so the row is
                // still built from that object's values.
                DynamicObject tempUserDynamicObject = Optional.ofNullable(relation.getDynamicObject("user"))
                        .orElseGet(userServiceHelper::generateEmptyDynamicObject);
                DynamicObject tempPermDynamicObject = relation.getDynamicObject("permfile");
                item.set("picturefield", tempUserDynamicObject.getString("picturefield"));
                item.set("membername", tempUserDynamicObject.getLocaleString("name"));
                item.set("membernumber", tempUserDynamicObject.getString("number"));
                item.set("isforbidden", tempUserDynamicObject.getString("isforbidden"));
                item.set("userrolerelateid", relation.getLong("id"));
                item.set("permfileid", tempPermDynamicObject.getLong("id"));
                item.set("hrbu", tempPermDynamicObject.getLocaleString("org.name"));
                item.set("dataproperty", relation.getString("customenable"));
                item.set("scheme", relation.get("scheme"));
                item.set("createtime", PermRoleUtil.date2LocalTime(relation.getDate("createtime")));
                item.set("creatorname", relation.getString("creator.name"));
                item.set("validstart", relation.getDate("validstart"));
                item.set("validend", relation.getDate("validend"));
                // Sequence numbers restart at 1 on every page.
                item.set("seq", index.getAndIncrement());
                items.add(item);
            }
        }
        // 将新的分录插入到集合中，并更新状态
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(MEMBERENTRY);
        // Rows before startIndex are filled with blank placeholders so the fetched items land at
        // positions startIndex through endIndex-1. For example, with startIndex 20 and endIndex 40
        // there are 20 blanks, then items 0 to 19. The loop needs items to hold at least endIndex
        // - startIndex entries.
        dynamicObjects.clear();
        for (int index = 0; index < endIndex; index++) {
            if (index < startIndex) {
                dynamicObjects.addNew();
            } else {
                dynamicObjects.add(items.get(index - startIndex));
            }
        }

        // Both the model value and the entry cache are updated, so the collection that was rebuilt
        // is the one the grid reads afterwards.
        getModel().setValue(MEMBERENTRY, dynamicObjects);
        getModel().updateEntryCache(dynamicObjects);
        return items.toArray(new DynamicObject[0]);
    }

    @Override
    protected int getRowCount() {
        LOGGER.info("start to get row count.");
        // Builds the same translated filters as getEntryDataEntities but without sorting, so the
        // pager's total matches the filtered rows. With no cached parameters, every member of the
        // role is counted.
        List<QFilter> qFilters = new ArrayList<>();
        EntryQueryParam queryParam = getPageCacheQueryParam();
        if (null != queryParam) {
            // 将查询参数转译为字段名
            translateQueryParam(queryParam);
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache
                    .getDataEntityType("hrcs_userrolerelat"), queryParam.buildFilterCondition());
            filterBuilder.buildFilter();
            qFilters = filterBuilder.getQFilters();
        }
        LOGGER.info("end to translate query param.");
        int count = RoleMemberAssignServiceHelper.getUserCountByRole(getRoleId(), qFilters);
        LOGGER.info("end to get row count: {}.", count);
        return count;
    }

    /**
     * Get page cached query parameters.
     *
     * @return query parameter
     */
    private EntryQueryParam getPageCacheQueryParam() {
        IPageCache pageCache = getView().getPageCache();
        String str = pageCache.get(getPageCacheQueryParamKey());
        // A missing cache entry gives null, and callers then query with no filters and no
        // ordering.
        return str == null ? null : SerializationUtils.fromJsonString(str, EntryQueryParam.class);
    }

    /**
     * Get cache key for query parameters
     */
    private String getPageCacheQueryParamKey() {
        // The key is scoped by entry key, for example "entryQueryParam.memberentry" when the entry
        // key is memberentry.
        return "entryQueryParam." + getEntryKey();
    }

    /**
     * 将查询参数字段转为实际查询字段
     */
    private void translateQueryParam(EntryQueryParam queryParam) {
        LOGGER.info("Got original query param: {}.", queryParam);
        try {
            for (EntryFilterItemInfo item : queryParam.getFilterItems()) {
                String realPropName = PROP_NAME.get(item.getPropName());
                if (HRStringUtils.isNotEmpty(realPropName)) {
                    item.setPropName(realPropName);
                }
                // 布尔值 "false"/"true" 转为 "0"/"1"
                Object itemValue = item.getValue();
                if (itemValue instanceof String) {
                    if (HRStringUtils.equals("false", (String) itemValue)) {
                        item.setValue("0");
                    } else if (HRStringUtils.equals("true", (String) itemValue)) {
                        item.setValue("1");
                    }
                } else if (itemValue instanceof List) {
                    item.setValue(((List<?>) itemValue).stream().map(it -> {
                        if (it instanceof String) {
                            if (HRStringUtils.equals("false", (String) it)) {
                                return "0";
                            } else if (HRStringUtils.equals("true", (String) it)) {
                                return "1";
                            }
                        }
                        return it;
                    }).collect(Collectors.toList()));
                }
            }
            for (EntrySortItemInfo item : queryParam.getSortItems()) {
                // getOrDefault keeps columns that have no mapping under their own name.
                item.setSortColumnName(PROP_NAME.getOrDefault(item.getSortColumnName(), item.getSortColumnName()));
            }
        } catch (Exception exception) {
            LOGGER.info("translateQueryParam error.", exception);
        }
        LOGGER.info("Got latest query param: {}.", queryParam);
    }

    private String getRoleId() {
        String roleId = (String) getView().getFormShowParameter().getCustomParam("roleId");
        // The custom parameter is cast to String. An absent or empty value falls back to a fixed
        // default id.
        return HRStringUtils.isEmpty(roleId) ? "1=UYGP=CQ7+O" : roleId;
    }
}
