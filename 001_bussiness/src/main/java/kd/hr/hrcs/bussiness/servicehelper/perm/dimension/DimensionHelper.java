package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * The dimensions of a role's data permission while the role screens edit it: the HR business
 * function the main page is on, and the values chosen for a dimension, kept in the main page's
 * RoleDataPermModel (per business function, dimension group and dimension number).
 */
public class DimensionHelper {

    /** The main page's cache key of the HR business function being edited. */
    public static final String KEY_CURRENT_HRBU_FUNC = "currentHRbuCaFunc";

    private DimensionHelper() {
    }

    public static String getHrbuFunc(IPageCache pageCache) {
        return pageCache.get(KEY_CURRENT_HRBU_FUNC);
    }

    /**
     * Keeps the values chosen for the dimension dimId, or (with notLimit set, values null) whether
     * the dimension is "not limited", in the main page's data permission of the business function.
     */
    public static void cacheDim(IFormView mainFormView, String currentHRbuFunc, String dimensionGroup, String dimId,
                                Map<String, Map<String, Object>> dimValues, Boolean notLimit) {
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel permModel = dataPermMap.computeIfAbsent(currentHRbuFunc, it -> {
            RoleDataPermModel model = new RoleDataPermModel();
            if (it != null && it.matches("\\d+")) {
                model.setHrBuCaFunc(Long.valueOf(it));
            }
            return model;
        });
        DimGrpModel dimGrpModel = permModel.getDimGroupMap().computeIfAbsent(dimensionGroup, it -> {
            DimGrpModel model = new DimGrpModel();
            model.setDimGroup(it);
            return model;
        });
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.values().stream()
                .filter(it -> dimId != null && dimId.equals(it.getDimId()))
                .findFirst().orElse(null);
        if (dimModel == null) {
            dimModel = new DimModel();
            dimModel.setDimId(dimId);
            DynamicObject dimension = dimId == null || !dimId.matches("\\d+") ? null
                    : new HRBaseServiceHelper("hrcs_dimension").queryOne("number", Long.valueOf(dimId));
            String dimNumber = dimension == null ? dimId : dimension.getString("number");
            dimModel.setDimNumber(dimNumber);
            dimMap.put(dimNumber, dimModel);
        }
        if (notLimit != null) {
            dimModel.setLimit(notLimit ? "1" : "0");
            if (notLimit) {
                dimModel.setDimValues(new HashMap<>(16));
            }
        }
        if (dimValues != null) {
            dimModel.setDimValues(dimValues);
        }
        pageCacheUtil.setDataPerm(dataPermMap);
    }
}
