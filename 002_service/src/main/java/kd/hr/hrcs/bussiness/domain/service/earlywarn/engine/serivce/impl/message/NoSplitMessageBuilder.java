/*
 * Builds early-warning messages without splitting them. Each field-type entry is paired with each
 * content configuration of the same locale and channel. For such a pair, the system date and time
 * are filled into a template once. The template is then copied for each group of warning rows of
 * each warning-user entry, with common fields and the row total substituted into title, body,
 * sign-off and table. The list is attached to the context first, and MessageBuilderHelper's
 * person-type pass and the content pass then run over it. Messages for pairs without field
 * variables are collected separately and appended at the end.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.MsgFieldsTypes;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.FixedValueSysParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageFieldTypesBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.WarnUserDataBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class NoSplitMessageBuilder extends AbstractMessageBuilder {

    private NoSplitMessageBuilder() {
    }

    /**
     * Volatile makes a thread that reads a non-null value also see the instance fully constructed,
     * which double-checked locking needs.
     */
    private volatile static NoSplitMessageBuilder service = null;

    public static NoSplitMessageBuilder getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (service == null) {
            synchronized (NoSplitMessageBuilder.class) {
                if (service == null) {
                    service = new NoSplitMessageBuilder();
                }
            }
        }
        return service;
    }

    @Override
    public void buildMessage(EarlyWarnContext context) {
        // Returning here leaves the context without a message list, because setHrMessageInfoList
        // is only called further down.
        Map<String, String> commonFieldSNameTypes = MessageBuilderHelper.getInstance().getAllFieldType(context);
        // 消息格式配置-消息内容配置中字段的类型
        if (commonFieldSNameTypes == null) {
            return;
        }

        // 消息版本-消息内容配置数据
        List<MessageContentConfigBo> msgContentConfigList = context.getMsgContentConfigList();
        // 消息版本-消息内容配置中的字段类型
        List<MessageFieldTypesBo> messageFieldTypesBoList = MessageBuilderHelper.getInstance().buildMsgFieldsTypes(context);

        List<HRMessageInfo> hrMessageInfoList = Lists.newArrayListWithExpectedSize(10);
        // The list is attached before it is filled, so the context holds the same list that the
        // loop and the helper passes add to.
        context.setHrMessageInfoList(hrMessageInfoList);
        // Messages without field variables are complete when built. They are added after the loop,
        // so the passes below, which go over the whole list, leave them as they are.
        List<HRMessageInfo> noParamInfoList = Lists.newArrayListWithExpectedSize(10);
        // Every field-type entry is tried against every content configuration; only pairs whose
        // locale and channel match ignoring case, such as "zh_CN" and "ZH_CN", are built, and the
        // rest are skipped.
        for (MessageFieldTypesBo messageFieldTypesBo : messageFieldTypesBoList) {

            for (MessageContentConfigBo messageContentConfigBo : msgContentConfigList) {
                boolean isEqual = StringUtils.equalsIgnoreCase(messageFieldTypesBo.getLocaleId(), messageContentConfigBo.getLocaleId())
                    && StringUtils.equalsIgnoreCase(messageFieldTypesBo.getChannel(), messageContentConfigBo.getChannel());
                if (isEqual) {// 同地区

                    boolean hasFieldVariable = MessageBuilderHelper.getInstance().hasFieldVariable(messageFieldTypesBo, true);
                    if (!hasFieldVariable) {
                        // 无字段变量，直接构造预警消息
                        noParamBuildInfo(context, messageContentConfigBo, noParamInfoList);
                        continue;
                    }

                    // 构造固定值[系统日期型][系统时间型]的消息字段内容
                    HRMessageInfo hrMessageInfo = buildFixedValueSysParams(messageContentConfigBo);

                    // 用取出的数据构建[公共字段][系统数据型][人员型]的消息字段内容
                    buildCommonFieldsAndTotal(hrMessageInfo, context, messageFieldTypesBo, commonFieldSNameTypes, hrMessageInfoList);

                    // [系统人员型]构造消息字段内容
                    MessageBuilderHelper.getInstance().buildSysParamsUserList(context, hrMessageInfoList, messageFieldTypesBo);

                    // 构造消息内容
                    buildContent(hrMessageInfoList);
                }
            }
        }
        // Appended only after every pair has been processed.
        hrMessageInfoList.addAll(noParamInfoList);
    }

    /**
     * 构造固定值[系统日期型][系统时间型]的消息字段内容
     * @param messageContentConfigBo
     * @return
     */
    private HRMessageInfo buildFixedValueSysParams(MessageContentConfigBo messageContentConfigBo) {
        // This is the configuration's own table list; buildTableFixedValueSysParam sets values on
        // its elements, so the configuration objects are changed too.
        List<MessageTableConfigBo> msgTable = messageContentConfigBo.getMsgTable();// 表格
        String msgTitle = messageContentConfigBo.getMsgTitle();// 消息标题
        String msgMain = messageContentConfigBo.getMsgMain();// 正文
        String msgEnd = messageContentConfigBo.getMsgEnd();// 落款

        HRMessageInfo hrMessageInfo = new HRMessageInfo();
        hrMessageInfo.setChannel(messageContentConfigBo.getChannel());

        // One timestamp serves title, body, sign-off and table, so date and time agree across the
        // whole message.
        Date date = HRDateTimeUtils.getNowDateTime();
        FixedValueSysParamBo fixedValueSysParamBo = new FixedValueSysParamBo();
        fixedValueSysParamBo.setSysDate(date);

        // A null or empty title comes back as an empty string, and the same holds for body and
        // sign-off below.
        msgTitle = buildFixedValueSysParams(msgTitle, fixedValueSysParamBo);
        hrMessageInfo.setTitle(msgTitle);

        msgMain = buildFixedValueSysParams(msgMain, fixedValueSysParamBo);
        hrMessageInfo.setMsgMain(msgMain);

        msgEnd = buildFixedValueSysParams(msgEnd, fixedValueSysParamBo);
        hrMessageInfo.setMsgEnd(msgEnd);

        // 表格
        buildTableFixedValueSysParam(msgTable, fixedValueSysParamBo);
        // The table is wrapped as a single-element list because buildCommonFieldMapForTable reads
        // element 0 as the row template.
        List<List<MessageTableConfigBo>> msgTableLists = Lists.newArrayListWithExpectedSize(10);
        msgTableLists.add(msgTable);
        hrMessageInfo.setMsgTableLists(msgTableLists);

        return hrMessageInfo;
    }

    @Override
    public String buildFixedValueSysParams(String content, FixedValueSysParamBo fixedValueSysParamBo) {
        // Returns an empty string rather than null, so callers can store the result directly.
        if (kd.bos.util.StringUtils.isEmpty(content) || fixedValueSysParamBo == null) {
            return kd.bos.util.StringUtils.getEmpty();
        }

        // [系统日期型]构造消息字段内容
        String sysDate = SystemParamCalc.getSysDate(fixedValueSysParamBo.getSysDate());
        // The square brackets are escaped so the placeholder is matched literally as a
        // regular-expression pattern; the date is replaced first and the time second, both
        // formatted from the same Date.
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_DATE.getName() + "\\]", sysDate);
        // [系统时间型]构造消息字段内容
        String sysTime = SystemParamCalc.getSysTime(fixedValueSysParamBo.getSysDate());
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_TIME.getName() + "\\]", sysTime);

        return content;
    }

    /**
     * 表格构造固定值[系统日期型][系统时间型]的消息字段内容
     * @param msgTable
     * @param fixedValueSysParamBo
     */
    private void buildTableFixedValueSysParam(List<MessageTableConfigBo> msgTable, FixedValueSysParamBo fixedValueSysParamBo) {

        // A null or empty table, or no parameter object, leaves the cells unchanged.
        if (CollectionUtils.isEmpty(msgTable) || fixedValueSysParamBo == null) {
            return;
        }

        for (MessageTableConfigBo messageTableConfigBo : msgTable) {
            String fieldName = messageTableConfigBo.getFieldName();
            if (kd.bos.util.StringUtils.isEmpty(fieldName)) {
                continue;
            }

            String fieldValue;
            // A cell naming the system date or time is wrapped as "[name]" so it matches the same
            // placeholder pattern as text; for example, the SYS_DATE name becomes "[name]" and is
            // then replaced by the formatted date.
            if (fieldName.equals(WarnMsgSysParamEnum.SYS_DATE.getName()) || fieldName.equals(WarnMsgSysParamEnum.SYS_TIME.getName())) { // [系统时间]和[系统日期]型要特殊处理
                fieldValue = "[" + fieldName + "]";
                fieldValue = buildFixedValueSysParams(fieldValue, fixedValueSysParamBo);

            } else {
                // Other cells take their field name as value; buildCommonFieldMapForTable later
                // passes this value as the input for common-field substitution.
                fieldValue = fieldName;
            }

            messageTableConfigBo.setFieldValue(fieldValue);
        }

    }

    /**
     * 构造公共字段和总数
     * @param context
     * @param messageFieldTypesBo
     * @param commonFieldSNameTypes
     * @param hrMessageInfoList
     */
    private void buildCommonFieldsAndTotal(HRMessageInfo hrMessageInfo,
                                           EarlyWarnContext context,
                                           MessageFieldTypesBo messageFieldTypesBo,
                                           Map<String, String> commonFieldSNameTypes,
                                           List<HRMessageInfo> hrMessageInfoList) {
        List<WarnUserDataBo> warnUserDataBoList = context.getWarnUserDataBoList();
        // Without warning-user entries no messages with field variables are produced for this
        // pair.
        if (CollectionUtils.isEmpty(warnUserDataBoList)) {
            return;
        }

        MsgFieldsTypes msgFieldsTypesTitle = messageFieldTypesBo.getMsgFieldsTypesTitle();
        MsgFieldsTypes msgFieldsTypesMain = messageFieldTypesBo.getMsgFieldsTypesMain();
        MsgFieldsTypes msgFieldsTypesEnd = messageFieldTypesBo.getMsgFieldsTypesEnd();
        MsgFieldsTypes msgFieldsTypesTable = messageFieldTypesBo.getMsgFieldsTypesTable();
        // A part with no field-type object keeps a null common-field list and is passed on that
        // way.
        List<String> titleCommonFields = null;
        if (msgFieldsTypesTitle != null) {
            titleCommonFields = msgFieldsTypesTitle.getCommonFields();
        }
        List<String> mainCommonFields = null;
        if (msgFieldsTypesMain != null) {
            mainCommonFields = msgFieldsTypesMain.getCommonFields();
        }
        List<String> endCommonFields = null;
        if (msgFieldsTypesEnd != null) {
            endCommonFields = msgFieldsTypesEnd.getCommonFields();
        }

        List<String> tableCommonFields = null;
        if (msgFieldsTypesTable != null) {
            tableCommonFields = msgFieldsTypesTable.getCommonFields();
        }
        // The single template table list set by buildFixedValueSysParams.
        List<List<MessageTableConfigBo>> msgTableLists = hrMessageInfo.getMsgTableLists();
        for (WarnUserDataBo warnUserDataBo : warnUserDataBoList) {
            List<Row> bodyList = warnUserDataBo.getBodyList();
            List<Long> receiverUserIds = warnUserDataBo.getReceiverUserIds();
            // An entry that lacks either rows or receivers produces no message.
            if (CollectionUtils.isEmpty(bodyList) || CollectionUtils.isEmpty(receiverUserIds)) {
                continue;
            }

            // 构造同获取一种消息的数据集合
            Map<String, List<Row>> bodyListGroupMap = buildGroupBodyList(commonFieldSNameTypes, bodyList, context);
            if (bodyListGroupMap == null || bodyListGroupMap.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, List<Row>> entry : bodyListGroupMap.entrySet()) {
                List<Row> groupRowList = entry.getValue();
                if (CollectionUtils.isEmpty(groupRowList)) {
                    continue;
                }
                // 预警数据总数
                int count = groupRowList.size();

                // A fresh message is built for each group from the template's text, so the
                // template stays unchanged for the next group.
                HRMessageInfo hrMessageInfoNew = new HRMessageInfo();
                hrMessageInfoNew.setChannel(hrMessageInfo.getChannel());

                // 构造内容中的公共字段【标题】
                String newTitle = buildCommonFieldMapWithOutTable(titleCommonFields, hrMessageInfo.getTitle(), commonFieldSNameTypes, groupRowList);
                // 构造内容中的系统数据型【总数】
                newTitle = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newTitle, count);
                hrMessageInfoNew.setTitle(newTitle);

                // 构造内容中的公共字段【正文】
                String newMain = buildCommonFieldMapWithOutTable(mainCommonFields, hrMessageInfo.getMsgMain(), commonFieldSNameTypes, groupRowList);
                // 构造内容中的系统数据型【总数】
                newMain = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newMain, count);
                hrMessageInfoNew.setMsgMain(newMain);

                // 构造内容中的公共字段【落款】
                String newEnd = buildCommonFieldMapWithOutTable(endCommonFields, hrMessageInfo.getMsgEnd(), commonFieldSNameTypes, groupRowList);
                // 构造内容中的系统数据型【总数】
                newEnd = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newEnd, count);
                hrMessageInfoNew.setMsgEnd(newEnd);

                // 构造内容中的公共字段【表格】
                List<List<MessageTableConfigBo>> newTableLists = buildCommonFieldMapForTable(commonFieldSNameTypes, tableCommonFields, msgTableLists, groupRowList);
                // 构造内容中的数据型【表格】
                buildTableSysParamDataCount(newTableLists);
                hrMessageInfoNew.setMsgTableLists(newTableLists);

                // 设置消息接收人
                hrMessageInfoNew.setReceiverUserIds(receiverUserIds);

                hrMessageInfoList.add(hrMessageInfoNew);
            }
        }

    }

    /**
     * 构造内容中的数据型【表格数据总数】
     * @param newTableLists
     */
    private void buildTableSysParamDataCount(List<List<MessageTableConfigBo>> newTableLists) {
        // Null or empty input, for example from the null returns of buildCommonFieldMapForTable,
        // is left as is.
        if (newTableLists == null || newTableLists.size() == 0) {
            return;
        }

        for (List<MessageTableConfigBo> messageTableConfigBoList : newTableLists) {
            if (CollectionUtils.isEmpty(messageTableConfigBoList)) {
                continue;
            }
            for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBoList) {
                String fieldName = messageTableConfigBo.getFieldName();
                if (kd.bos.util.StringUtils.isEmpty(fieldName)) {
                    continue;
                }

                if (WarnMsgSysParamEnum.TOTAL.getName().equals(fieldName)) {
                    // The value is the number of row tables, which equals the group's row count;
                    // with 3 rows, every TOTAL cell in all 3 tables becomes "3".
                    messageTableConfigBo.setFieldValue(String.valueOf(newTableLists.size()));
                }
            }
        }
    }

    /**
     * 构造内容中的公共字段【表格】
     * @param commonFieldSNameTypes
     * @param tableCommonFields
     * @param msgTableLists
     * @param groupRowList
     * @return
     */
    private List<List<MessageTableConfigBo>> buildCommonFieldMapForTable(Map<String, String> commonFieldSNameTypes,
                                                                         List<String> tableCommonFields,
                                                                         List<List<MessageTableConfigBo>> msgTableLists,
                                                                         List<Row> groupRowList) {

        // Returns null when there is no template, or when there are no rows and more than one
        // table list; with an empty row list and exactly one table list it goes on and returns an
        // empty list.
        if (CollectionUtils.isEmpty(msgTableLists)
            || (CollectionUtils.isEmpty(groupRowList) && msgTableLists.size() != 1)) {// 分组的数据可能都是空
            return null;
        }
        // Only the first table list is used as the cell template.
        List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(0);
        if (CollectionUtils.isEmpty(messageTableConfigBos)) {
            return null;
        }

        Set<String> tableCommonFieldsSet = null;
        if (CollectionUtils.isNotEmpty(tableCommonFields)) {
            // A set gives fast membership checks for each cell of each row.
            tableCommonFieldsSet = tableCommonFields.stream().collect(Collectors.toSet());
        }

        List<List<MessageTableConfigBo>> newTableLists = Lists.newArrayListWithExpectedSize(10);
        // Each row gets new cell objects copied from the template, whose cells are never modified,
        // so every row starts from the same values.
        for (Row row : groupRowList) {

            List<MessageTableConfigBo> newTableList = Lists.newArrayListWithExpectedSize(10);
            for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
                MessageTableConfigBo newMessageTableConfigBo = new MessageTableConfigBo();

                String filedName = messageTableConfigBo.getFieldName();
                newMessageTableConfigBo.setLineTitle(messageTableConfigBo.getLineTitle());
                newMessageTableConfigBo.setFieldName(filedName);
                // Only cells listed as common fields are filled from the row; the others keep the
                // template value, which for date and time cells is already formatted and for TOTAL
                // cells is overwritten afterwards.
                if (tableCommonFieldsSet != null && tableCommonFieldsSet.contains(filedName)) {
                    String filedValue = messageTableConfigBo.getFieldValue();

                    // 构造公共字段
                    String newFieldValue = MessageBuilderHelper.getInstance().buildCommonField(commonFieldSNameTypes, filedName, row, filedValue, true);
                    newMessageTableConfigBo.setFieldValue(newFieldValue);

                } else {
                    newMessageTableConfigBo.setFieldValue(messageTableConfigBo.getFieldValue());
                }

                newTableList.add(newMessageTableConfigBo);

            }
            newTableLists.add(newTableList);
        }

        return newTableLists;
    }

}
