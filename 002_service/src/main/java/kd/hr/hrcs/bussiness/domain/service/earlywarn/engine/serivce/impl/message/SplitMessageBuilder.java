/*
 * Turns configured early-warning message templates into one message per group of warning rows. The
 * output is split by recipient record and by group, not merged. buildMessage pairs each field-type
 * set with each content config of the same locale and channel. A config with no field variables
 * becomes one finished message. For any other config, a template is first filled with the current
 * date and time, and buildCommonFieldsAndTotal then copies it once per row group, filling common
 * fields and totals. The shared helper then runs its manager-level parameter and custom-field
 * passes over the whole result list.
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

/**
 * @Description 拆分消息的消息组装类
 **/
@ExcludeFromJacocoGeneratedReport
public class SplitMessageBuilder extends AbstractMessageBuilder {

  /**
   * Private so that getInstance is the only way to get an instance.
   */
  private SplitMessageBuilder() {

  }

  /**
   * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
   * constructed instance.
   */
  private static volatile SplitMessageBuilder service = null;

  public static SplitMessageBuilder getInstance() {
    // The first check skips locking once the instance exists. The second check, inside the lock,
    // stops two threads that both saw null from each creating an instance.
    if (service == null) {
      synchronized (SplitMessageBuilder.class) {
        if (service == null) {
          service = new SplitMessageBuilder();
        }
      }
    }
    return service;
  }

  @Override
  public void buildMessage(EarlyWarnContext context) {

    //构建字段的数据类型与名称的对应关系
    Map<String, String> commonFieldSNameTypes = MessageBuilderHelper.getInstance()
        .getAllFieldType(context);
    // A null map ends the build before a result list is put on the context, so no messages are
    // produced.
    if (commonFieldSNameTypes == null) {
      return;
    }

    //获取配置 的消息多语言
    List<MessageContentConfigBo> msgContentConfigList = context.getMsgContentConfigList();

    //按不同频道、不同表格分组配置的消息内容，抽取出公共字段、自定义字段、经理层级
    List<MessageFieldTypesBo> messageFieldTypesBoList = MessageBuilderHelper.getInstance()
        .buildMsgFieldsTypes(context);

    //定义消息主体集合
    List<HRMessageInfo> hrMessageInfoList = Lists.newArrayListWithExpectedSize(10);
    context.setHrMessageInfoList(hrMessageInfoList);
    // Messages without field variables are complete when built. They are added after the loop, so
    // the passes below, which go over the whole list, leave them as they are.
    List<HRMessageInfo> noParamInfoList = Lists.newArrayListWithExpectedSize(10);

    // Every field-type set is tried against every content config. Only pairs with the same locale
    // and channel, compared case-insensitively, yield messages.
    for (MessageFieldTypesBo messageFieldTypesBo : messageFieldTypesBoList) {

      for (MessageContentConfigBo messageContentConfigBo : msgContentConfigList) {
        //语言和频道相同才好组消息
        if (!StringUtils.equalsIgnoreCase(messageFieldTypesBo.getLocaleId(),
            messageContentConfigBo.getLocaleId()) || !StringUtils
            .equalsIgnoreCase(messageFieldTypesBo.getChannel(),
                messageContentConfigBo.getChannel())) {
          continue;
        }

        //如果无公共字段，可以不需要循环预警记录
        if (!MessageBuilderHelper.getInstance().hasFieldVariable(messageFieldTypesBo, true)) {

          noParamBuildInfo(context, messageContentConfigBo, noParamInfoList);
          continue;
        }
        //固定值和非管理员层级参数替换
        HRMessageInfo hrMessageInfo = buildFixedValueSysParams(messageContentConfigBo);
        hrMessageInfo.setChannel(messageContentConfigBo.getChannel());
        //公共字段值替换和合计总数
        buildCommonFieldsAndTotal(hrMessageInfo, context, messageFieldTypesBo,
            commonFieldSNameTypes,
            hrMessageInfoList);
        //管理员层级参数替换
        MessageBuilderHelper.getInstance()
            .buildSysParamsUserList(context, hrMessageInfoList, messageFieldTypesBo);
        //自定义字段值替换
        buildContent(hrMessageInfoList);
      }
    }
    // Added last so that the whole-list passes inside the loop never touch these finished
    // messages.
    hrMessageInfoList.addAll(noParamInfoList);
  }

  /**
   * 系统参数的固定参数的计算
   *
   * @param messageContentConfigBo
   * @return
   */
  private HRMessageInfo buildFixedValueSysParams(MessageContentConfigBo messageContentConfigBo) {
    List<MessageTableConfigBo> msgTable = messageContentConfigBo.getMsgTable();
    String title = messageContentConfigBo.getMsgTitle();
    String msgMain = messageContentConfigBo.getMsgMain();
    String msgEnd = messageContentConfigBo.getMsgEnd();
    HRMessageInfo hrMessageInfo = new HRMessageInfo();
    // One timestamp is taken and reused for the title, body, end and table, so every part shows
    // the same instant.
    Date date = HRDateTimeUtils.getNowDateTime();
    FixedValueSysParamBo fixedValueSysParamBo = new FixedValueSysParamBo();
    fixedValueSysParamBo.setSysDate(date);
    //处理标题
    title = buildFixedValueSysParams(title, fixedValueSysParamBo);
    hrMessageInfo.setTitle(title);
    //处理正文
    msgMain = buildFixedValueSysParams(msgMain, fixedValueSysParamBo);
    hrMessageInfo.setMsgMain(msgMain);
    //处理结尾
    msgEnd = buildFixedValueSysParams(msgEnd, fixedValueSysParamBo);
    hrMessageInfo.setMsgEnd(msgEnd);
    //处理表格
    buildTableFixedValueSysParam(msgTable, fixedValueSysParamBo);
    List<List<MessageTableConfigBo>> msgTableLists = Lists.newArrayListWithExpectedSize(10);
    msgTableLists.add(msgTable);
    hrMessageInfo.setMsgTableLists(msgTableLists);
    return hrMessageInfo;
  }

  @Override
  public String buildFixedValueSysParams(String content,
      FixedValueSysParamBo fixedValueSysParamBo) {
    // Empty content or a missing parameter object gives an empty string, never null, so a blank
    // title stays blank.
    if (kd.bos.util.StringUtils.isEmpty(content) || fixedValueSysParamBo == null) {
      return kd.bos.util.StringUtils.getEmpty();
    }
    //计算当前日期[系统日期]数据
    String sysDate = SystemParamCalc.getSysDate(fixedValueSysParamBo.getSysDate());
    // The brackets are escaped so that, read as a regular-expression pattern, the bracketed
    // placeholder is matched literally. Date and time both come from the same Date.
    content = MessageBuilderHelper.getInstance()
        .commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_DATE.getName() + "\\]", sysDate);
    //计算当前时间[系统时间]数据
    String sysTime = SystemParamCalc.getSysTime(fixedValueSysParamBo.getSysDate());
    content = MessageBuilderHelper.getInstance()
        .commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_TIME.getName() + "\\]", sysTime);
    return content;
  }

  /**
   * 表格部分替换
   *
   * @param msgTable
   * @param fixedValueSysParamBo
   */
  private void buildTableFixedValueSysParam(List<MessageTableConfigBo> msgTable,
      FixedValueSysParamBo fixedValueSysParamBo) {
    if (CollectionUtils.isEmpty(msgTable) || fixedValueSysParamBo == null) {
      return;
    }

    for (MessageTableConfigBo messageTableConfigBo : msgTable) {
      String fieldName = messageTableConfigBo.getFieldName();
      if (kd.bos.util.StringUtils.isEmpty(fieldName)) {
        continue;
      }
      String fieldValue;
      if (fieldName.equals(WarnMsgSysParamEnum.SYS_DATE.getName())
          || fieldName.equals(WarnMsgSysParamEnum.SYS_TIME.getName())) {
        // A cell whose field name equals the system date or time name is wrapped as "[name]". It
        // is then passed through the string replacer, so the cell ends up holding the formatted
        // value.
        fieldValue = "[" + fieldName + "]";

        fieldValue = buildFixedValueSysParams(fieldValue, fixedValueSysParamBo);
      } else {
        //非固定值的系统参数不在此处替换
        fieldValue = fieldName;
      }
      // Every cell with a non-empty field name gets a value here. Cells with an empty name keep
      // whatever value they had.
      messageTableConfigBo.setFieldValue(fieldValue);
    }
  }

  /**
   * 公共字段值替换和合计总数
   *
   * @param context
   * @param messageFieldTypesBo
   * @param commonFieldSNameTypes
   */
  private void buildCommonFieldsAndTotal(HRMessageInfo hrMessageInfo, EarlyWarnContext context,
      MessageFieldTypesBo messageFieldTypesBo,
      Map<String, String> commonFieldSNameTypes, List<HRMessageInfo> hrMessageInfoList) {
    // Without any warning user data, no message is added for this config.
    List<WarnUserDataBo> warnUserDataBoList = context.getWarnUserDataBoList();
    if (CollectionUtils.isEmpty(warnUserDataBoList)) {
      return;
    }
    //组装非表格中的公共字段
    MsgFieldsTypes msgFieldsTypesTitle = messageFieldTypesBo.getMsgFieldsTypesTitle();
    MsgFieldsTypes msgFieldsTypesMain = messageFieldTypesBo.getMsgFieldsTypesMain();
    MsgFieldsTypes msgFieldsTypesEnd = messageFieldTypesBo.getMsgFieldsTypesEnd();
    MsgFieldsTypes msgFieldsTypesTable = messageFieldTypesBo.getMsgFieldsTypesTable();
    //标题
    List<String> titleCommonFields = null;
    if (msgFieldsTypesTitle != null) {
      titleCommonFields = msgFieldsTypesTitle.getCommonFields();
    }
    //正文
    List<String> mainCommonFields = null;
    if (msgFieldsTypesMain != null) {
      mainCommonFields = msgFieldsTypesMain.getCommonFields();
    }
    //结尾
    List<String> endCommonFields = null;
    if (msgFieldsTypesEnd != null) {
      endCommonFields = msgFieldsTypesEnd.getCommonFields();
    }
    //表格
    List<String> tableCommonFields = null;
    if (msgFieldsTypesTable != null) {
      tableCommonFields = msgFieldsTypesTable.getCommonFields();
    }

    List<List<MessageTableConfigBo>> msgTableLists = hrMessageInfo.getMsgTableLists();
    //此处预警记录和分配到预警记录的用户应该是一一对应的
    for (WarnUserDataBo warnUserDataBo : warnUserDataBoList) {
      // A record that lacks either rows or receivers produces no message.
      List<Row> bodyList = warnUserDataBo.getBodyList();
      List<Long> receiverUserIds = warnUserDataBo.getReceiverUserIds();
      if (CollectionUtils.isEmpty(bodyList)
          || CollectionUtils.isEmpty(receiverUserIds)) {
        continue;
      }

      //分组后的总数
      Map<String, List<Row>> bodyListGroupMap = buildGroupBodyList(commonFieldSNameTypes,
          bodyList, context);
      if (bodyListGroupMap == null || bodyListGroupMap.isEmpty()) {
        continue;
      }

      for (Map.Entry<String, List<Row>> entry : bodyListGroupMap.entrySet()) {
        List<Row> groupRowList = entry.getValue();
        if (CollectionUtils.isEmpty(groupRowList)) {
          continue;
        }
        // The total is the group's row count. For example, a record with 5 rows split into groups
        // of 3 and 2 yields two messages showing 3 and 2.
        int count = groupRowList.size();
        HRMessageInfo hrMessageInfoNew = new HRMessageInfo();
        hrMessageInfoNew.setChannel(messageFieldTypesBo.getChannel());
        //标题
        String newTitle = buildCommonFieldMapWithOutTable(titleCommonFields, hrMessageInfo.getTitle(),
            commonFieldSNameTypes, groupRowList);
        // Common fields are filled first, and then the total placeholder is replaced with the
        // group count.
        newTitle = MessageBuilderHelper.getInstance()
            .buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newTitle, count);
        hrMessageInfoNew.setTitle(newTitle);
        //正文
        String newMain = buildCommonFieldMapWithOutTable(mainCommonFields, hrMessageInfo.getMsgMain(),
            commonFieldSNameTypes, groupRowList);
        newMain = MessageBuilderHelper.getInstance()
            .buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newMain, count);
        hrMessageInfoNew.setMsgMain(newMain);
        //结尾
        String newEnd = buildCommonFieldMapWithOutTable(endCommonFields, hrMessageInfo.getMsgEnd(),
            commonFieldSNameTypes, groupRowList);
        newEnd = MessageBuilderHelper.getInstance()
            .buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newEnd, count);
        hrMessageInfoNew.setMsgEnd(newEnd);
        //表格
        List<List<MessageTableConfigBo>> newTableLists
            = buildCommonFieldMapForTable(commonFieldSNameTypes, tableCommonFields,
            msgTableLists, groupRowList);
        // Can receive null when no table was built, in which case it does nothing.
        buildTableSysParamDataCount(newTableLists);
        hrMessageInfoNew.setMsgTableLists(newTableLists);
        // Every group of one record shares the same receiver list.
        hrMessageInfoNew.setReceiverUserIds(receiverUserIds);
        hrMessageInfoList.add(hrMessageInfoNew);
      }
    }
  }

  /**
   * 表格的系统参数[总数]计算
   *
   * @param newTableLists
   */
  private void buildTableSysParamDataCount(List<List<MessageTableConfigBo>> newTableLists) {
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
          // The total is the number of tables. Because buildCommonFieldMapForTable makes one table
          // per row, this equals the group's row count; for example, 3 rows give 3 tables and the
          // value "3".
          messageTableConfigBo.setFieldValue(String.valueOf(newTableLists.size()));
        }
      }
    }
  }

  /**
   * 替换表格中的公共字段数据
   *
   * @param commonFieldSNameTypes
   * @param tableCommonFields
   * @param msgTableLists
   * @param bodyList
   * @return
   */
  private List<List<MessageTableConfigBo>> buildCommonFieldMapForTable(
      Map<String, String> commonFieldSNameTypes, List<String> tableCommonFields,
      List<List<MessageTableConfigBo>> msgTableLists, List<Row> bodyList) {
    // Returns null when there is no template. It also returns null when there are no rows, unless
    // there is exactly one template table.
    if (CollectionUtils.isEmpty(msgTableLists)
        || (CollectionUtils.isEmpty(bodyList) && msgTableLists.size() != 1)) {
      return null;
    }
    // Only the first table is used as the template, which matches the single entry set by
    // buildFixedValueSysParams.
    List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(0);
    if (CollectionUtils.isEmpty(messageTableConfigBos)) {
      return null;
    }
    Set<String> tableCommonFieldsSet = null;
    if (CollectionUtils.isNotEmpty(tableCommonFields)) {
      // Turned into a set so each cell's membership check is a hash lookup.
      tableCommonFieldsSet = tableCommonFields.stream().collect(Collectors.toSet());
    }
    List<List<MessageTableConfigBo>> newTableLists = Lists.newArrayListWithExpectedSize(10);
    // Each row gets its own table. For example, a 3-cell template with 4 rows gives 4 tables of 3
    // cells.
    for (Row row : bodyList) {
      List<MessageTableConfigBo> newTableList = Lists.newArrayListWithExpectedSize(10);
      for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
        // Fresh cell objects leave the template unchanged and keep each row's table independent of
        // the others.
        MessageTableConfigBo newMessageTableConfigBo = new MessageTableConfigBo();
        String filedName = messageTableConfigBo.getFieldName();
        newMessageTableConfigBo.setLineTitle(messageTableConfigBo.getLineTitle());
        newMessageTableConfigBo.setFieldName(filedName);
        if (tableCommonFieldsSet != null
            && tableCommonFieldsSet.contains(filedName)) {
          String filedValue = messageTableConfigBo.getFieldValue();
          String newFieldValue = MessageBuilderHelper.getInstance()
              .buildCommonField(commonFieldSNameTypes, filedName, row, filedValue, true);
          newMessageTableConfigBo.setFieldValue(newFieldValue);
        } else {
          // Cells that are not common fields copy the template value as is. This includes
          // already-filled date and time values and field names left for later passes.
          newMessageTableConfigBo.setFieldValue(messageTableConfigBo.getFieldValue());
        }
        newTableList.add(newMessageTableConfigBo);
      }
      newTableLists.add(newTableList);
    }
    return newTableLists;
  }
}
