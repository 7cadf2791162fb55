/*
 * Points a warning message's desktop and mobile links at the list page of the first warned entity.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.warn.EarlyWarnContextApi;
import kd.hr.hbp.business.service.warn.EarlyWarnMsgInfo;
import kd.hr.hbp.business.service.warn.IEarlyWarnMsgURLService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * 默认消息链接服务
 */
@ExcludeFromJacocoGeneratedReport
public class DemoWarnMsgURLService implements IEarlyWarnMsgURLService {

    /**
     * 消息中跳转链接的参数构建
     *
     * @param context
     * @return
     */
    @Override
    public EarlyWarnMsgInfo getEarlyWarnMsgInfo(EarlyWarnContextApi context) {
        // 预警场景
        context.getWarnScene();
        // 预警方案
        context.getWarnScheme();
        // 预警实体对象model
        List<JoinEntityCommonBo> warnEntityList = context.getWarnEntityList();
        // 预警查询字段配置，可拿字段名/字段alias/字段控件类型以便具体设置消息链接参数
        context.getQueryFieldList();
        // RowList 根据字段名/字段alias载取所需参数拼接链接（需在方法定义时通过静态常量定义好常用场景字段）
        context.getBodyList();
        // 预警消息参数
        EarlyWarnMsgInfo warnMsgInfo = new EarlyWarnMsgInfo();
        // With no warned entity there is no form to open, so the message info is returned with no
        // links set.
        if (CollectionUtils.isEmpty(warnEntityList)) {
            return warnMsgInfo;
        }
        // hrp下示例
        String clientFullContextPath = System.getProperty("domain.contextUrl");
        // The base comes from the domain.contextUrl system property; if that property is unset,
        // concatenation puts "null" at the start. Example: base B and entity number x give
        // B/index.html?formId=bos_list&type=list&billFormId=x, and later entities are ignored.
        String url = clientFullContextPath + "/index.html?formId=bos_list&type=list&billFormId=" + warnEntityList.get(0).getEntityNumber();
        //设置消息链接所跳转的页面地址和移动端地址
        warnMsgInfo.setContentUrl(url);
        warnMsgInfo.setMobContentUrl(url);
        return warnMsgInfo;
    }

}
