/*
 * Picks at most one message receiver: the user id found in the first result row under the first
 * query field that is a long-keyed basedata field.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.warn.EarlyWarnContextApi;
import kd.hr.hbp.business.service.warn.IEarlyWarnReceiverService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 默认预警接收人服务。
 */
@ExcludeFromJacocoGeneratedReport
public class DemoWarnReceiverService implements IEarlyWarnReceiverService {

    /**
     * 返回消息接收人（用户id）
     * @param context
     * @return
     */
    @Override
    public List<Long> getReceiverIds(EarlyWarnContextApi context) {
        // 预警场景
        context.getWarnScene();
        // 预警方案
        context.getWarnScheme();
        // 预警实体对象model
        context.getWarnEntityList();
        // 预警查询字段配置，可拿字段名/字段alias/字段控件类型
        List<QueryFieldCommonBo> queryFieldList = context.getQueryFieldList();
        // RowList 根据字段名/字段alias载取所需参数
        List<Row> bodyList = context.getBodyList();
        // 预警消息接收人
        List<Long> receiverIds = new ArrayList<>(16);
        // Without rows or field configuration there is nothing to read, so an empty list is
        // returned.
        if (CollectionUtils.isEmpty(bodyList) || CollectionUtils.isEmpty(queryFieldList)) {
            return receiverIds;
        }
        // 取第一个长整型主键的基础资料字段在首行中的值作为接收人
        for (QueryFieldCommonBo queryField : queryFieldList) {
            // All four checks ignore case. The field must have a long value, a basedata complex
            // type, a BasedataField control and a long id type.
            if ("long".equalsIgnoreCase(queryField.getValueType())
                    && "basedata".equalsIgnoreCase(queryField.getComplexType())
                    && "BasedataField".equalsIgnoreCase(queryField.getControlType())
                    && "long".equalsIgnoreCase(queryField.getBaseDataIdType())) {
                receiverIds.add(bodyList.get(0).getLong(queryField.getFieldAlias()));
                // Stopping at the first match keeps the result to one id even when several fields
                // qualify, and rows after the first are never read.
                break;
            }
        }
        return receiverIds;
    }
}
