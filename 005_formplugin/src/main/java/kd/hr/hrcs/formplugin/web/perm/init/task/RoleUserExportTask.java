/*
 * Exports the members of the selected roles to an Excel file and hands its download URL back to
 * the caller as custom task data. doExecute reads the role ids from the task parameters and passes
 * them to downloadTemplate. downloadTemplate combines any filters supplied by an extension plugin
 * with a role-id filter, loads the member-role rows, and writes them through a template writer.
 * The progress consumer is passed along to both helper calls, and the file is named with a
 * localized prefix plus the current date.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.extpoint.permission.role.IExportRolePermCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Triple;

public class RoleUserExportTask extends AbstractPermTask {
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            // 导出模式
            JSONArray roleIds = (JSONArray)params.get("roleIds");
            // The parameter is cast straight to a JSONArray, so a missing "roleIds" entry gives
            // null and toArray then throws a NullPointerException.
            downloadTemplate(feedbackProgress, roleIds.toArray());
        } catch (IOException e) {
            // Converts the checked IOException from building or writing the file into the
            // platform's business exception, keeping only its message.
            throw new KDBizException(e.getMessage());
        }
    }


    // 导出模式，导出
    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress, Object[] roleIds) throws IOException {
        HRPluginProxy<IExportRolePermCusPlugin> proxy = new HRPluginProxy<>(null, IExportRolePermCusPlugin.class, "kd.hr.hrcs.formplugin.web.perm.init.task.RoleUserExportTask#downloadTemplate", null);
        // An extension plugin may contribute extra filters here, and the list it returns is
        // changed in place below by removeIf and add.
        List<QFilter> qFilters = proxy.callReplace(plugin -> plugin.buildPermFileFilter());

        // Drops null or empty filters before combining, so only real conditions reach the query.
        qFilters.removeIf(ObjectUtils::isEmpty);
        QFilter roleFilter = new QFilter("role.id", "in", roleIds);
        QFilter[] finalFilterArr;
        // Example: if the plugin returns two filters, the final array has three, the plugin's two
        // followed by the role filter. If it returns none, only the role filter is used.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            qFilters.add(roleFilter);
           finalFilterArr = qFilters.toArray(new QFilter[0]);
        } else {
            finalFilterArr = new QFilter[]{roleFilter};
        }

        List<MemberRoleSheet> memberRoleSheetList = PermHelper.getRoleMemberByRoleIds(feedbackProgress, roleIds, finalFilterArr);
        TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, true);
        String prefix = ResManager.loadKDString("用户权限", "PermSheetHelper_59", "hrmp-hrcs-formplugin");
        // The file name is the prefix, an underscore and today's date as yyyyMMdd. writeFile
        // returns the URL that is reported below.
        String excelUrl = writer.writeFile(prefix + "_" + HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", excelUrl);
        // The caller reads the URL under "exportUrl" to offer the download.
        this.feedbackCustomdata(result);
    }
}
