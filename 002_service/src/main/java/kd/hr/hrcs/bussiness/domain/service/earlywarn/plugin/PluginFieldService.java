/*
 * Loads one record of the hrcs_warnsceneplugin entity by id and copies its name, data type and
 * control type into a WarnPluginFieldBo. It also builds the field's select list from the record's
 * enum entries. Missing records and any exception both end in null, and exceptions are logged
 * rather than thrown.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.earlywarn.WarnPluginFieldBo;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 预警插件字段service
 */
@ExcludeFromJacocoGeneratedReport
public class PluginFieldService {

    private static final Log LOG = LogFactory.getLog(PluginFieldService.class);

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrcs_warnsceneplugin");

    public static WarnPluginFieldBo getPluginFieldBoById(long id){
        try {
            // The enumentry.* paths ask the query to fill each row of the enum entry collection,
            // which the loop below reads.
            List<String> queryFields = Lists.newArrayList("name", "datatype", "controltype", "enumentry", "enumentry.enumvalue", "enumentry.enumname", "enumentry.isshow");
            DynamicObject pluginDy = HELPER.queryOne(StringUtils.join(queryFields, ","), id);
            if (pluginDy == null) {
                return null;
            }
            WarnPluginFieldBo pluginFieldBo = new WarnPluginFieldBo();
            Map<String, String> itemMap = Maps.newHashMapWithExpectedSize(16);
            pluginFieldBo.setId(String.valueOf(id));
            pluginFieldBo.setName(pluginDy.getString("name"));
            pluginFieldBo.setValueType(pluginDy.getString("datatype"));
            pluginFieldBo.setControlType(pluginDy.getString("controltype"));
            DynamicObjectCollection enumEntry = pluginDy.getDynamicObjectCollection("enumentry");
            for (DynamicObject entry : enumEntry) {
                // Only entries flagged isshow reach the select list, keyed by enum value with the
                // enum name as text; if two shown entries share a value, the later one wins.
                if (entry.getBoolean("isshow")) {
                    itemMap.put(entry.getString("enumvalue"), entry.getString("enumname"));
                }
            }
            // With no shown entries the select list is an empty map, not null.
            pluginFieldBo.setSelectList(itemMap);
            return pluginFieldBo;
        } catch(Exception exception){
            LOG.error("error:", exception);
        }
        return null;
    }
}
