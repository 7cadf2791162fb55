/*
 * Shared steps for turning warning result rows into HR messages: grouping the rows into one or
 * more message bodies, filling bracketed placeholders with the system date and time or with row
 * field values, building a message that has no parameters, and producing the final content.
 * buildGroupBodyList returns a map from group key to rows. When splitting is off or no dimension
 * is set, all rows sit under one fixed key. buildContent runs the HTML builder and then the
 * plain-text builder over the same message list, and each writes its own content field on every
 * message. Placeholders are the field or parameter name wrapped in square brackets.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.FixedValueSysParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;

@ExcludeFromJacocoGeneratedReport
public abstract class AbstractMessageBuilder implements IMessageBuilder {

    /**
     * Key that holds every row when the rows are not split into groups.
     */
    private static final String defaultMapKey = "nosplit";

    /**
     * 无参消息构建
     *
     * @param context
     * @param messageContentConfigBo
     * @param hrMessageInfoList
     */
    public void noParamBuildInfo(EarlyWarnContext context, MessageContentConfigBo messageContentConfigBo,
        List<HRMessageInfo> hrMessageInfoList) {
        //实例化一键多推HR消息模型
        HRMessageInfo hrMessageInfo = new HRMessageInfo();
        //封装消息渠道、消息标题、消息内容和接收用户
        hrMessageInfo.setChannel(messageContentConfigBo.getChannel());
        hrMessageInfo.setTitle(messageContentConfigBo.getMsgTitle());
        // Main text and ending are joined by a double line break; a null part adds nothing.
        String msgMain = messageContentConfigBo.getMsgMain();
        String msgEnd = messageContentConfigBo.getMsgEnd();
        String content = (msgMain == null ? "" : msgMain) + "  <br><br>  "
            + (msgEnd == null ? "" : msgEnd);
        hrMessageInfo.setContent(content);
        // Receivers come from the context's receiver list, not from the content config.
        hrMessageInfo.setReceiverUserIds(context.getReceiverUserIds());

        //消息模型收集
        hrMessageInfoList.add(hrMessageInfo);

    }

    /**
     * 系统参数计算，返回替换值的文本内容
     *
     * @param content
     * @param fixedValueSysParamBo
     * @return
     */
    public String buildFixedValueSysParams(String content, FixedValueSysParamBo fixedValueSysParamBo) {
        // Empty content or a null parameter object returns an empty string, not the content that
        // was passed in.
        if (StringUtils.isEmpty(content) || fixedValueSysParamBo == null) {
            return StringUtils.getEmpty();
        }

        // Date and time are both derived from the same getSysDate value of the parameter object.
        String sysDate = SystemParamCalc.getSysDate(fixedValueSysParamBo.getSysDate());
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_DATE.getName() + "\\]", sysDate);
        String sysTime = SystemParamCalc.getSysTime(fixedValueSysParamBo.getSysDate());
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_TIME.getName() + "\\]", sysTime);
        return content;
    }

    /**
     * 消息内容构建
     *
     * @param hrMessageInfoList
     */
    public void buildContent(List<HRMessageInfo> hrMessageInfoList) {
        // The HTML builder runs first and sets the content; the plain builder then sets the
        // plain-text content. A new builder is made on each call because both keep a running
        // length in fields.
        MergeMsgHtmlContentBuilder mergeMsgHtmlContentBuilder = new MergeMsgHtmlContentBuilder();
        mergeMsgHtmlContentBuilder.buildContent(hrMessageInfoList);

        MergeMsgPlainContentBuilder mergeMsgPlainContentBuilder = new MergeMsgPlainContentBuilder();
        mergeMsgPlainContentBuilder.buildContent(hrMessageInfoList);
    }

    /**
     * 处理分组
     *
     * @param commonFieldSNameTypes
     * @param bodyList
     * @param context
     */
    public Map<String, List<Row>> buildGroupBodyList(Map<String, String> commonFieldSNameTypes, List<Row> bodyList, EarlyWarnContext context) {
        // A linked map keeps the groups in the order in which each group's first row appears.
        final Map<String, List<Row>> bodyListGroupMap = Maps.newLinkedHashMapWithExpectedSize(16);

        // Without splitting, the whole list goes under defaultMapKey, so the caller gets exactly
        // one group.
        if (!context.isSplitMsg()) {
            bodyListGroupMap.put(defaultMapKey, bodyList);
            return bodyListGroupMap;
        }

        //组装按维度拆分成多条消息
        String splitDimension = context.getSplitDimension();//拆分维度
        // If splitting is on but no dimension is configured, this falls back to the single default
        // group.
        if (StringUtils.isEmpty(splitDimension)) {
            bodyListGroupMap.put(defaultMapKey, bodyList);
            return bodyListGroupMap;
        }
        buildGroupBodyListByDim(commonFieldSNameTypes, bodyList, splitDimension, bodyListGroupMap);

        return bodyListGroupMap;
    }

    /**
     * 根据清单列表及其清单字段分组，返回对应组名清单列表
     *
     * @param commonFieldSNameTypes
     * @param bodyList
     * @param splitDimension
     * @param bodyListGroupMap
     */
    public void buildGroupBodyListByDim(Map<String, String> commonFieldSNameTypes, List<Row> bodyList, String splitDimension,
        Map<String, List<Row>> bodyListGroupMap) {
        // Each row joins the group named by its value of the split field. For example, rows with
        // values A, B, A give A=[row1,row3] and B=[row2], in that order.
        for (Row row : bodyList) {
            String fieldValue = MessageBuilderHelper.getInstance().getStringFieldName(commonFieldSNameTypes, splitDimension, row);
            List<Row> groupListRow = bodyListGroupMap.get(fieldValue);
            // A key seen for the first time gets a new list, put into the map before the add, so
            // later rows with the same value append to it.
            if (CollectionUtils.isEmpty(groupListRow)) {
                groupListRow = Lists.newArrayListWithExpectedSize(10);
                bodyListGroupMap.put(fieldValue, groupListRow);
            }
            groupListRow.add(row);
        }
    }

    /**
     * 构建非表格字段
     * 这块字段此处处理中，所有字段都认为是字符串字段
     *
     * @param commonFields
     * @param content
     * @param commonFieldSNameTypes
     * @param rowList
     */
    public String buildCommonFieldMapWithOutTable(List<String> commonFields, String content,
        Map<String, String> commonFieldSNameTypes, List<Row> rowList) {
        // With no fields or no rows, the content is returned unchanged.
        if (CollectionUtils.isEmpty(commonFields) || CollectionUtils.isEmpty(rowList)) {
            return content;
        }
        for (String fieldName : commonFields) {
            // The name must be a key of commonFieldSNameTypes exactly as written, including any
            // '#', while the value lookup below uses the name with '#' removed.
            if (StringUtils.isEmpty(fieldName) ||
                !commonFieldSNameTypes.containsKey(fieldName)) {
                continue;
            }

            StringBuilder sbValue = new StringBuilder();
            // The field's values across all rows are joined with '、', skipping blanks and values
            // already present. For example, rows X, Y, X give "X、Y".
            for (int i = 0; i < rowList.size(); i++) {
                String realFieldName = fieldName.replaceAll("#", "");
                String value = MessageBuilderHelper.getInstance().getStringFieldName(
                    commonFieldSNameTypes, realFieldName, rowList.get(i));
                if (!StringUtils.isBlank(value)) {
                    String tmpValue = sbValue.toString();
                    // Adding '、' to both sides lets the check find a match for the last joined
                    // entry as well as for earlier ones.
                    if ((tmpValue + '\u3001').indexOf(value + '\u3001') <= -1) {
                        // The i != 0 test keeps a separator from being written before the first
                        // row's value.
                        if (i != 0 && StringUtils.isNotEmpty(tmpValue)) {
                            sbValue.append('\u3001');
                        }
                        sbValue.append(value);
                    }
                }
            }
            String strFieldValue = sbValue.toString();
            // Every "[fieldName]" in the content becomes the joined text, which is empty when
            // every row was blank.
            content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + fieldName + "\\]", strFieldValue);
        }
        return content;
    }

}
