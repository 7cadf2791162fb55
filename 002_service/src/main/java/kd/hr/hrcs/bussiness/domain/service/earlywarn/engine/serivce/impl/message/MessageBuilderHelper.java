/*
 * Turns early-warning message configuration into per-channel templates and fills in their
 * placeholders. buildMsgConf maps config records, plus the table rows stored per channel, into
 * MessageContentConfigBo objects. buildMsgFieldsTypes then parses the title, main, end and table
 * fields of the configs for the current locale and sorts each section's fields into receiver-name
 * fields and common fields. When a receiver-name placeholder is present, buildSysParamsUserList
 * splits matching messages into one copy per receiver. The remaining methods fill date, time,
 * total-count and row-field placeholders by regex through commonReplaceAll, reading row values by
 * the type in the map built by getAllFieldType.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.MsgFieldsTypes;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.util.StringTemplateParser;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.FixedValueSysParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageFieldTypesBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.WarnUserDataBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper shared as a lazily created singleton; its public methods call each other
 * through getInstance rather than this, so both paths reach the same object.
 */
@ExcludeFromJacocoGeneratedReport
public class MessageBuilderHelper {

    /**
     * Used only by commonReplaceAll to record replacements that throw.
     */
    public static final Log log = LogFactory.getLog(MessageBuilderHelper.class);

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private MessageBuilderHelper(){

    }

    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference before construction has finished.
     */
    private static volatile MessageBuilderHelper service = null;

    /**
     * The first null check skips the lock once the instance exists. The check inside the
     * synchronized block stops two threads that both saw null from each creating an instance.
     */
    public static  MessageBuilderHelper getInstance(){
        if(service==null){
            synchronized (MessageBuilderHelper.class){
                if(service==null){
                    service = new MessageBuilderHelper();
                }
            }
        }
        return service;
    }

    /**
     * Builds one MessageContentConfigBo per record in warnMsgConfArr, in array order, copying the
     * channel, locale and the title, main, conclusion and table-title texts. Table rows are looked
     * up in schemeTableConfigMap by the record's channel string. A null or empty array returns an
     * empty list before the map is touched; otherwise the map must be non-null.
     */
    public List<MessageContentConfigBo> buildMsgConf(Map<String, List<DynamicObject>> schemeTableConfigMap,
                                                     DynamicObject[] warnMsgConfArr) {
        //消息通道 webmsg mob email
        if(warnMsgConfArr==null || warnMsgConfArr.length==0){
            // Shared immutable empty list, so callers must not add to the result on this path.
            return Collections.EMPTY_LIST;
        }

        final List<MessageContentConfigBo> msgContentConfigList = Lists.newArrayListWithExpectedSize(warnMsgConfArr.length);
        for(DynamicObject warnMsgConf : warnMsgConfArr){
            MessageContentConfigBo messageContentConfigBo = new MessageContentConfigBo();
            messageContentConfigBo.setChannel(warnMsgConf.getString("channel"));
            messageContentConfigBo.setLocaleId(warnMsgConf.getString("localeid"));
            messageContentConfigBo.setMsgTitle(warnMsgConf.getString("msgtitle"));
            messageContentConfigBo.setMsgMain(warnMsgConf.getString("msgmain"));
            messageContentConfigBo.setMsgEnd(warnMsgConf.getString("msgconclusion"));
            messageContentConfigBo.setMsgTableTitle(warnMsgConf.getString("msgtabletitle"));
            //到这里只处理了表自己的行配置 还没处理字段映射配置的
            if(schemeTableConfigMap.containsKey(warnMsgConf.getString("channel"))){
                List<DynamicObject> tableConfigDyns = schemeTableConfigMap.get(warnMsgConf.getString("channel"));
                // A fresh list is built for each config record. Two records with the same channel,
                // for example two locales of one channel, get separate row objects built from the
                // same row records.
                List<MessageTableConfigBo> msgTable = Lists.newArrayListWithExpectedSize(tableConfigDyns.size());
                for(DynamicObject tableConfigDyn : tableConfigDyns) {
                    // Rows without a title line are dropped, so a channel whose rows all lack
                    // titles ends up with an empty but non-null table list.
                    if(HRStringUtils.isEmpty(tableConfigDyn.getString("titleline"))){
                        continue;
                    }
                    MessageTableConfigBo messageTableConfigBo = new MessageTableConfigBo();
                    //行配置的标题
                    messageTableConfigBo.setLineTitle(tableConfigDyn.getString("titleline"));
                    //字段映射取出来的字段名是个字符串，不是 entry的编号
                    messageTableConfigBo.setFieldName(tableConfigDyn.getString("dataline"));
                    msgTable.add(messageTableConfigBo);
                }
                messageContentConfigBo.setMsgTable(msgTable);
            }
            msgContentConfigList.add(messageContentConfigBo);
        }
        return msgContentConfigList;
    }

    /**
     * 转换接收人和数据
     * @param context
     */
    public void transformUserData(EarlyWarnContext context){
        final List<WarnUserDataBo> warnUserDataBoList = Lists.newArrayListWithExpectedSize(10);
        final List<Row> bodyList = context.getBodyList();
        final List<Long> receiverUserIds = context.getReceiverUserIds();
        final WarnUserDataBo warnUserDataBo = new WarnUserDataBo();
        warnUserDataBo.setBodyList(bodyList);
        warnUserDataBo.setReceiverUserIds(receiverUserIds);
        warnUserDataBoList.add(warnUserDataBo);
        context.setWarnUserDataBoList(warnUserDataBoList);
    }

    /**
     * Parses placeholder fields out of each config in context.getMsgContentConfigList(), so that
     * list must already be set on the context. Configs whose locale differs from the current
     * language are skipped, so the result holds at most one entry per config that matches. Each
     * entry gets the config's channel, its locale and a MsgFieldsTypes for each section; a section
     * with no fields gets null.
     */
    public List<MessageFieldTypesBo> buildMsgFieldsTypes(EarlyWarnContext context) {
        // 转换接收人和数据
        transformUserData(context);

        final List<MessageFieldTypesBo> messageFieldTypesBoList = Lists.newArrayListWithExpectedSize(10);

        // One parser instance is reused for all three text sections of every config.
        final StringTemplateParser parser = new StringTemplateParser();

        final List<MessageContentConfigBo> msgContentConfigList = context.getMsgContentConfigList();

        for(MessageContentConfigBo contentConfigBo : msgContentConfigList){

            //只取当前系统语言的配置
            if(!StringUtils.equalsIgnoreCase(Lang.get().getLocale().toString(),contentConfigBo.getLocaleId())){
                continue;
            }
            List<String> titleFields = parser.parseFields(contentConfigBo.getMsgTitle());
            List<String> mainFields = parser.parseFields(contentConfigBo.getMsgMain());
            List<String> endFields = parser.parseFields(contentConfigBo.getMsgEnd());

            // The List overload returns null for an empty field list, so any of these three may be
            // null on the result.
            MsgFieldsTypes msgFieldsTypesTitle = this.buildMsgFieldsTypes(titleFields);
            MsgFieldsTypes msgFieldsTypesMain = this.buildMsgFieldsTypes(mainFields);
            MsgFieldsTypes msgFieldsTypesEnd = this.buildMsgFieldsTypes(endFields);

            MessageFieldTypesBo messageFieldTypesBo = new MessageFieldTypesBo();
            messageFieldTypesBo.setChannel(contentConfigBo.getChannel());
            messageFieldTypesBo.setLocaleId(contentConfigBo.getLocaleId());
            messageFieldTypesBo.setMsgFieldsTypesTitle(msgFieldsTypesTitle);
            messageFieldTypesBo.setMsgFieldsTypesMain(msgFieldsTypesMain);
            messageFieldTypesBo.setMsgFieldsTypesEnd(msgFieldsTypesEnd);

            //表格部分的字段
            List<MessageTableConfigBo> messageTableConfigBos = contentConfigBo.getMsgTable();
            // Table fields come straight from the rows' data-line names rather than from parsing a
            // template. Rows with an empty name are left out.
            if(CollectionUtils.isNotEmpty(messageTableConfigBos)){
                List<String> tableFields = Lists.newArrayListWithExpectedSize(10);
                for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
                    final String field = messageTableConfigBo.getFieldName();
                    if(kd.bos.util.StringUtils.isNotEmpty(field)){
                        tableFields.add(field);
                    }
                }
                // If every row had an empty field name, the table types are not set, and
                // hasFieldVariable and hasSysParamWithUser then treat the table as having no
                // fields.
                if (CollectionUtils.isNotEmpty(tableFields)) {
                    MsgFieldsTypes msgFieldsTypesTable = this.buildMsgFieldsTypes(tableFields);
                    messageFieldTypesBo.setMsgFieldsTypesTable(msgFieldsTypesTable);
                }
            }
            messageFieldTypesBoList.add(messageFieldTypesBo);
        }
        return messageFieldTypesBoList;
    }

    /**
     * messageFieldTypesBo 有可能为空的情况，有可能 周期变量 系统参数 为空的情况
     * @param messageFieldTypesBo
     * @param isMergeMsg
     * @return
     */
    public boolean hasFieldVariable(MessageFieldTypesBo messageFieldTypesBo, boolean isMergeMsg) {
        if(messageFieldTypesBo==null){
            return false;
        }
        MsgFieldsTypes msgFieldsTypesTitle = messageFieldTypesBo.getMsgFieldsTypesTitle();
        MsgFieldsTypes msgFieldsTypesMain = messageFieldTypesBo.getMsgFieldsTypesMain();
        if(isMergeMsg){
            MsgFieldsTypes msgFieldsTypesEnd = messageFieldTypesBo.getMsgFieldsTypesEnd();
            MsgFieldsTypes msgFieldsTypesTable = messageFieldTypesBo.getMsgFieldsTypesTable();
            if((msgFieldsTypesTitle!=null && !CollectionUtils.isEmpty(msgFieldsTypesTitle.getAllFields())) ||
                    (msgFieldsTypesMain!=null && !CollectionUtils.isEmpty(msgFieldsTypesMain.getAllFields()))||
                    (msgFieldsTypesEnd!=null && !CollectionUtils.isEmpty(msgFieldsTypesEnd.getAllFields()))||
                    (msgFieldsTypesTable!=null && !CollectionUtils.isEmpty(msgFieldsTypesTable.getAllFields()))){
                return true;
            }
        }else{
            if((msgFieldsTypesTitle!=null && !CollectionUtils.isEmpty(msgFieldsTypesTitle.getAllFields())) ||
                    (msgFieldsTypesMain!=null && !CollectionUtils.isEmpty(msgFieldsTypesMain.getAllFields()))){
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有类似 [收件人姓名] 的变量
     * @param messageFieldTypesBo
     * @param isMergeMsg
     * @return
     */
    public boolean hasSysParamWithUser(MessageFieldTypesBo messageFieldTypesBo, boolean isMergeMsg){
        if(messageFieldTypesBo==null){
            return false;
        }
        MsgFieldsTypes msgFieldsTypesTitle = messageFieldTypesBo.getMsgFieldsTypesTitle();
        MsgFieldsTypes msgFieldsTypesMain = messageFieldTypesBo.getMsgFieldsTypesMain();
        if(isMergeMsg) {
            MsgFieldsTypes msgFieldsTypesEnd = messageFieldTypesBo.getMsgFieldsTypesEnd();
            MsgFieldsTypes msgFieldsTypesTable = messageFieldTypesBo.getMsgFieldsTypesTable();
            if ((msgFieldsTypesTitle != null && !CollectionUtils.isEmpty(msgFieldsTypesTitle.getSysParamWithUser())) ||
                    (msgFieldsTypesMain != null && !CollectionUtils.isEmpty(msgFieldsTypesMain.getSysParamWithUser())) ||
                    (msgFieldsTypesEnd != null && !CollectionUtils.isEmpty(msgFieldsTypesEnd.getSysParamWithUser())) ||
                    (msgFieldsTypesTable != null && !CollectionUtils.isEmpty(msgFieldsTypesTable.getSysParamWithUser()))) {
                return true;
            }
        }else{
            if ((msgFieldsTypesTitle != null && !CollectionUtils.isEmpty(msgFieldsTypesTitle.getSysParamWithUser())) ||
                    (msgFieldsTypesMain != null && !CollectionUtils.isEmpty(msgFieldsTypesMain.getSysParamWithUser()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 勾选接收人模式，根据人生成消息
     * @param hrMessageInfoList
     * @return
     */
    public List<HRMessageInfo> buildSysParamsUserList(EarlyWarnContext context, List<HRMessageInfo> hrMessageInfoList,
                                                      MessageFieldTypesBo messageFieldTypesBo){
        final List<Long> receiverUserIds = context.getReceiverUserIds();
        if(CollectionUtils.isEmpty(receiverUserIds)){
            return hrMessageInfoList;
        }
        final Map<Long, String> userIdNameMap = SystemParamCalc.getSysUserName(receiverUserIds);
        // The names come from SystemParamCalc, so the size checked below is the number of users it
        // resolved, which can be smaller than receiverUserIds.
        if(userIdNameMap==null || userIdNameMap.size()==0){
            return hrMessageInfoList;
        }

        if(messageFieldTypesBo==null){
            return hrMessageInfoList;
        }

        // Fixed to true, so the end section and table cells are always checked and filled here,
        // not only title and main.
        boolean isMergeMsg = true;
        boolean hasSysParamWithUser = MessageBuilderHelper.getInstance().hasSysParamWithUser(messageFieldTypesBo,isMergeMsg);
        if(!hasSysParamWithUser){
            return hrMessageInfoList;
        }

        //如果有收件人姓名变量 一个接收人指 接收人id list 只有一个元素
        final List<HRMessageInfo> hrMessageInfoListNew = Lists.newArrayListWithExpectedSize(10);
        for(HRMessageInfo hrMessageInfo : hrMessageInfoList){
            // Messages of another channel were built, and already split, for their own config.
            if(!StringUtils.equalsIgnoreCase(hrMessageInfo.getChannel(),messageFieldTypesBo.getChannel())){
                hrMessageInfoListNew.add(hrMessageInfo);
                continue;
            }

            //如果只有一个接受人，直接处理原来的变量
            if(userIdNameMap.size() == 1){
                //单个元素
                String[] userNames = userIdNameMap.values().toArray(new String[1]);
                // With one resolved name, the message is filled in place and keeps its existing
                // receiver id list unchanged.
                MessageBuilderHelper.getInstance().buildSysParamUser(userNames[0],hrMessageInfo,isMergeMsg);
                hrMessageInfoListNew.add(hrMessageInfo);
                continue;
            }
            //如果有多个接受人，需要根据接收人个数重新创建消息体
            for(Map.Entry<Long,String> entry : userIdNameMap.entrySet()){
                // Only channel, title, main, end, table cells and receivers are set on the copy.
                // The texts are taken from the original, whose placeholders are still unfilled, so
                // each receiver's name is written into a clean template.
                HRMessageInfo hrMessageInfoNew = new HRMessageInfo();
                hrMessageInfoNew.setChannel(hrMessageInfo.getChannel());
                hrMessageInfoNew.setTitle(hrMessageInfo.getTitle());
                hrMessageInfoNew.setMsgMain(hrMessageInfo.getMsgMain());
                hrMessageInfoNew.setMsgEnd(hrMessageInfo.getMsgEnd());
                // Each copy gets its own table cells, so the receiver name filled in below stays in
                // this receiver's copy.
                List<List<MessageTableConfigBo>> msgTableLists = hrMessageInfo.getMsgTableLists();
                List<List<MessageTableConfigBo>> msgTableListsNew = null;
                // A message without tables keeps a null table list on its copies.
                if(msgTableLists!=null){
                    msgTableListsNew = Lists.newArrayListWithExpectedSize(msgTableLists.size());
                    for(List<MessageTableConfigBo> msgTable : msgTableLists){
                        List<MessageTableConfigBo> msgTableNew = Lists.newArrayListWithExpectedSize(msgTable.size());
                        for(MessageTableConfigBo messageTableConfigBo : msgTable){
                            MessageTableConfigBo messageTableConfigBoNew = new MessageTableConfigBo();
                            messageTableConfigBoNew.setLineTitle(messageTableConfigBo.getLineTitle());
                            messageTableConfigBoNew.setFieldName(messageTableConfigBo.getFieldName());
                            messageTableConfigBoNew.setFieldValue(messageTableConfigBo.getFieldValue());
                            msgTableNew.add(messageTableConfigBoNew);
                        }
                        msgTableListsNew.add(msgTableNew);
                    }
                }
                hrMessageInfoNew.setMsgTableLists(msgTableListsNew);
                //只放入当前接收人id
                Long userId = entry.getKey();
                // Each copy is addressed to exactly one receiver, the one whose name it carries.
                List<Long> receiverUserIdsNew = Lists.newArrayListWithExpectedSize(1);
                receiverUserIdsNew.add(userId);
                hrMessageInfoNew.setReceiverUserIds(receiverUserIdsNew);
                //处理收件人变量
                String userName = entry.getValue();
                MessageBuilderHelper.getInstance().buildSysParamUser(userName,hrMessageInfoNew,isMergeMsg);
                hrMessageInfoListNew.add(hrMessageInfoNew);
            }
        }
        //如果重新生成了新的 HRMsgInfo 需要删除旧的，因为后续使用的地方也在处理消息体变量(重复了生成两个 一样的消息)
        hrMessageInfoList.clear();
        // The caller's list object is mutated, so code holding either that reference or the
        // returned one sees the same split messages.
        hrMessageInfoList.addAll(hrMessageInfoListNew);
        return hrMessageInfoListNew;
    }

    /**
     * Replaces the receiver-name placeholder, written as the enum name in square brackets, with
     * userName in the title and main text. In merged mode it also does so in the end text and in
     * table cells. The brackets are escaped because commonReplaceAll treats its pattern as a
     * regex. Messages are changed in place.
     */
    private void buildSysParamUser(String userName, HRMessageInfo hrMessageInfo, boolean isMergeMsg) {
        //收件人姓名 变量 WarnMsgSysParamEnum.RECEIVER_NAME
        final String receiverName = "\\["+ WarnMsgSysParamEnum.RECEIVER_NAME.getName()+"\\]";
        //hr消息体 标题部分
        String msgTitle = hrMessageInfo.getTitle();
        if(kd.bos.util.StringUtils.isNotEmpty(msgTitle)){

            msgTitle  = MessageBuilderHelper.getInstance().commonReplaceAll(msgTitle,receiverName,userName);
            hrMessageInfo.setTitle(msgTitle);
        }
        String msgMain = hrMessageInfo.getMsgMain();
        if(kd.bos.util.StringUtils.isNotEmpty(msgMain)){
            msgMain  = MessageBuilderHelper.getInstance().commonReplaceAll(msgMain,receiverName,userName);
            hrMessageInfo.setMsgMain(msgMain);
        }
        if(isMergeMsg){
            //合并消息
            String msgEnd = hrMessageInfo.getMsgEnd();
            if(kd.bos.util.StringUtils.isNotEmpty(msgEnd)){
                msgEnd  = MessageBuilderHelper.getInstance().commonReplaceAll(msgEnd,receiverName,userName);
                hrMessageInfo.setMsgEnd(msgEnd);
            }
            //一个表格内会包含多行
            List<List<MessageTableConfigBo>> msgTableLists = hrMessageInfo.getMsgTableLists();
            // Only the table step is skipped here; the end text above has already been filled.
            if(CollectionUtils.isEmpty(msgTableLists)){
                return;
            }
            for(List<MessageTableConfigBo> msgTable : msgTableLists){
                //Bo 在一行内
                for(MessageTableConfigBo messageTableConfigBo : msgTable){
                    String fieldName = messageTableConfigBo.getFieldName();
                    // Table cells match on the bare field name without brackets, and the name is
                    // stored as the cell value rather than replaced inside a text.
                    if(WarnMsgSysParamEnum.RECEIVER_NAME.getName().equals(fieldName)){
                        messageTableConfigBo.setFieldValue(userName);
                    }
                }
            }
        }
    }

    /**
     * Sorts one section's parsed fields. allFields keeps the list as given, including empty
     * entries and system parameters. The receiver-name parameter goes to sysParamWithUser, and the
     * total, date and time parameters go to no sub-list. Everything else goes to commonFields.
     * Sub-lists are created only on first use and stay null otherwise; for example, the fields
     * [total, receiver-name, f] give sysParamWithUser [receiver-name] and commonFields [f].
     */
    public MsgFieldsTypes buildMsgFieldsTypes(List<String> titleFields) {
        if(CollectionUtils.isEmpty(titleFields)){
            return null;
        }
        final MsgFieldsTypes msgFieldsTypes = new MsgFieldsTypes();
        msgFieldsTypes.setAllFields(titleFields);
        for(String field : titleFields){
            if(kd.bos.util.StringUtils.isEmpty(field)){
                continue;
            }
            //如果是类似 [合计人数] 变量
            if(field.equals(WarnMsgSysParamEnum.TOTAL.getName())
                    || field.equals(WarnMsgSysParamEnum.SYS_DATE.getName())
                    || field.equals(WarnMsgSysParamEnum.SYS_TIME.getName())){
                //不用管了吧，直接实时处理就行了
                continue;
            }
            //有收件人的类型字段
            if(field.equals(WarnMsgSysParamEnum.RECEIVER_NAME.getName())){
                List<String> sysParamWithUser = msgFieldsTypes.getSysParamWithUser();
                if(sysParamWithUser == null){
                    // Sized to the whole input list, the most entries this list can receive.
                    sysParamWithUser = Lists.newArrayListWithExpectedSize(titleFields.size());
                    msgFieldsTypes.setSysParamWithUser(sysParamWithUser);
                }
                sysParamWithUser.add(field);
            }else{
                List<String> commonFields = msgFieldsTypes.getCommonFields();
                if(commonFields == null){
                    commonFields = Lists.newArrayListWithExpectedSize(titleFields.size());
                    msgFieldsTypes.setCommonFields(commonFields);
                }
                commonFields.add(field);
            }
        }
        return msgFieldsTypes;
    }

    /**
     * 填充固定值的系统参数
     * @param fields
     * @param content
     * @param fixedValueSysParamBo
     * @return
     */
    public String buildFixedValueSysParam(List<String> fields, String content, FixedValueSysParamBo fixedValueSysParamBo) {
        // Applies each field in turn, feeding the result of one replacement into the next. A null
        // or empty field list returns content as given.
        if(CollectionUtils.isNotEmpty(fields)){
            for(String field : fields){
                content = this.buildFixedValueSysParam(field,content,fixedValueSysParamBo);
            }
        }
        return content;
    }

    /**
     * Fills only the system-date and system-time placeholders; any other field leaves content
     * unchanged. Both values are formatted from the same getSysDate value, so all content filled
     * with one FixedValueSysParamBo shows the same moment. The bo must be non-null whenever field
     * names one of these two.
     */
    public String buildFixedValueSysParam(String field, String content, FixedValueSysParamBo fixedValueSysParamBo) {
        //如果是类似 [当前日期] [当前时间] 变量
        if(kd.bos.util.StringUtils.isEmpty(field)){
            return content;
        }
        //消息的系统变量 转换成正则表达式提取
        if(field.equals(WarnMsgSysParamEnum.SYS_DATE.getName())){
            String sysDate = SystemParamCalc.getSysDate(fixedValueSysParamBo.getSysDate());
            content = MessageBuilderHelper.getInstance().commonReplaceAll(content,"\\["+ WarnMsgSysParamEnum.SYS_DATE.getName()+"\\]",sysDate);
        }
        if(field.equals(WarnMsgSysParamEnum.SYS_TIME.getName())){
            String sysTime = SystemParamCalc.getSysTime(fixedValueSysParamBo.getSysDate());
            content = MessageBuilderHelper.getInstance().commonReplaceAll(content,"\\["+ WarnMsgSysParamEnum.SYS_TIME.getName()+"\\]",sysTime);
        }
        return content;
    }

    /**
     * [总人数] 变量
     * 前，接收人，预警消息，数据都组装好了，就在填充在此处填充总人数
     * @param field
     * @param content
     * @param count
     * @return
     */
    public String buildSysParamDataCount(String field, String content, int count) {
        if(kd.bos.util.StringUtils.isEmpty(field)){
            return content;
        }
        if(count<0){
            count = 0;
        }
        //消息的系统变量 转换成正则表达式提取
        if(field.equals(WarnMsgSysParamEnum.TOTAL.getName())){
            String strCount = SystemParamCalc.getDataCount(count);
            content = MessageBuilderHelper.getInstance().commonReplaceAll(content,"\\["+ WarnMsgSysParamEnum.TOTAL.getName()+"\\]",strCount);
        }
        return content;
    }

    /**
     * 获取所有字段名称和类型 返回key 带#
     * @param context
     * @return
     */
    public Map<String, String> getAllFieldType(EarlyWarnContext context) {
        //key #+字段名
        final List<QueryFieldCommonBo> queryFieldList = context.getQueryFieldList();
        if(queryFieldList==null){
            return null;
        }
        //key 加#
        final Map<String, String> allFieldSNameTypes = Maps.newHashMapWithExpectedSize(16);
        for(QueryFieldCommonBo queryFieldCommonBo : queryFieldList){
            // A later query field with the same alias overwrites the type of an earlier one.
            allFieldSNameTypes.put("#"+queryFieldCommonBo.getFieldAlias(),queryFieldCommonBo.getValueType());
        }
        final List<WarnCalFieldBo> calFieldList = context.getCalFieldList();
        if(calFieldList!=null && calFieldList.size()>0){
            for(WarnCalFieldBo warnCalFieldBo : calFieldList){
                String key = "#"+warnCalFieldBo.getFieldNumber();
                if(!allFieldSNameTypes.containsKey(key)){
                    allFieldSNameTypes.put(key,warnCalFieldBo.getValueType());
                }
            }
        }
        return allFieldSNameTypes;
    }

    /**
     * 普通字段 是不包括 特殊系统变量的，使用 # 班牙其中包括#，有其他字母的串认为是一个可以处理的领域变量
     * @param commonFields
     * @param content
     * @param commonFieldSNameTypes
     * @param row
     * @return
     */
    public String buildCommonFieldList(List<String> commonFields, String content,
                                       Map<String, String> commonFieldSNameTypes, Row row) {
        // Applies each common field to the running content, always in bracketed (non-table) mode.
        // A null or empty list returns content unchanged.
        if(CollectionUtils.isNotEmpty(commonFields)){
            for(String field : commonFields){
                content = this.buildCommonField(commonFieldSNameTypes,field,row,content,false);
            }
        }
        return content;
    }

    /**
     * Replaces one placeholder in content with the row's value for that field. Fields that are
     * empty or shorter than two characters leave content as it is, and null content becomes an
     * empty string. Every "#" is removed from the field to get the row column name;
     * getStringFieldName adds one "#" back for the type lookup. In table mode the field text
     * itself is the regex; otherwise it is wrapped in escaped square brackets.
     */
    public String buildCommonField(Map<String, String> commonFieldSNameTypes, String field, Row row, String content,
                                   boolean isTable) {
        //如果是普通的字段 备姓名
        if(kd.bos.util.StringUtils.isEmpty(field) || field.length()<2){
            return content;
        }
        if(content==null){
            return StringUtils.EMPTY;
        }
        //类似 [姓名] 替换换 value
        String realFieldName = field.replaceAll("#", ""); //正则表达式
        //直接从模板的结果占位里面替换
        String strFieldValue = getStringFieldName(commonFieldSNameTypes,realFieldName,row);
        // In table mode content is the single cell text, so the bare field name is what gets
        // replaced.
        if(isTable){
            //[入职日期]
            content = MessageBuilderHelper.getInstance().commonReplaceAll(content,field,strFieldValue);
        }else{
            // 方括号转义成普通字符，否则 [ 会被当作正则的字符类
            content = MessageBuilderHelper.getInstance().commonReplaceAll(content,"\\["+ field+"\\]",strFieldValue);
        }
        return content;

    }

    /**
     * 在行的范围内取值
     * 根据每个字段的类型做匹配
     * @param commonFieldSNameTypes
     * @param fieldName
     * @param row
     * @return
     */
    public String getStringFieldName(Map<String, String> commonFieldSNameTypes, String fieldName, Row row){

        String fieldType = commonFieldSNameTypes.get("#"+fieldName);
        String strFieldValue;
        if(DataTypeEnum.LONG.getDataTypeKey().equals(fieldType)){
            Long lValue = row.getLong(fieldName);
            if(lValue==null){
                strFieldValue = StringUtils.EMPTY;
            }else{
                strFieldValue = String.valueOf(lValue);
            }
        }else if(DataTypeEnum.STRING.getDataTypeKey().equals(fieldType)){
            strFieldValue = row.getString(fieldName);
            if(strFieldValue==null){
                strFieldValue = StringUtils.EMPTY;
            }
        }else if(DataTypeEnum.BOOLEAN.getDataTypeKey().equals(fieldType)){
            Boolean bFiledValue = row.getBoolean(fieldName);
            if(bFiledValue==null){
                strFieldValue = String.valueOf(Boolean.FALSE);
            }else{
                strFieldValue = bFiledValue.toString();
            }
        }else if(DataTypeEnum.DATETIME.getDataTypeKey().equals(fieldType)){
            Date dateFiledValue = row.getDate(fieldName);
            if(dateFiledValue==null){
                strFieldValue = StringUtils.EMPTY;
            }else{
                // Date values are formatted by HRDateTimeUtils.getDateStrWithoutMin rather than by
                // Date.toString.
                strFieldValue = HRDateTimeUtils.getDateStrWithoutMin(dateFiledValue);
            }
        }else if(DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(fieldType)){
            BigDecimal bdFiledValue = row.getBigDecimal(fieldName);
            if(bdFiledValue==null){
                strFieldValue = StringUtils.EMPTY;
            }else{
                //一些很大的数字就会变成 double 类型 ，科学计数法
                strFieldValue = String.valueOf(bdFiledValue.doubleValue());
            }
        }else if(DataTypeEnum.INTEGER.getDataTypeKey().equals(fieldType)){
            Integer iFiledValue = row.getInteger(fieldName);
            if(iFiledValue==null){
                strFieldValue = StringUtils.EMPTY;
            }else{
                strFieldValue = String.valueOf(iFiledValue);
            }
        }else if(DataTypeEnum.LOCALESTRING.getDataTypeKey().equals(fieldType)){
            // The value is cast to ILocaleString, and the text for the current locale is taken
            // from it.
            ILocaleString oFiledValue = (ILocaleString) row.get(fieldName);
            if(oFiledValue==null){
                strFieldValue = StringUtils.EMPTY;
            }else{
                strFieldValue = String.valueOf(oFiledValue.getLocaleValue());
            }
        }else{
            //如果出现了其他类型，有可能中间的SQL 对类型进行了转换
            //如果字段名和 fieldType 不匹配用 Object 搞一次
            Object objValue = row.get(fieldName);
            // A value whose string form is empty is normalised to the empty string as well.
            if(objValue==null || HRStringUtils.isEmpty(String.valueOf(objValue))){
                strFieldValue = StringUtils.EMPTY;
            }else{
                strFieldValue = String.valueOf(objValue);
            }
        }
        return strFieldValue;
    }

    /**
     * Runs String.replaceAll with regex as a pattern. Empty or null content yields an empty
     * string, an empty regex returns content unchanged, and a null replacement removes the
     * matches.
     */
    public String commonReplaceAll(String content, String regex, String replacement) {
        if(kd.bos.util.StringUtils.isEmpty(content)){
            return StringUtils.EMPTY;
        }
        if(kd.bos.util.StringUtils.isEmpty(regex)){
            return content;
        }
        if(replacement==null){
            replacement = StringUtils.EMPTY;
        }
        // A bad pattern or replacement is logged, and the content is returned exactly as passed
        // in, so one faulty placeholder leaves its text unfilled without stopping the rest of the
        // message.
        try{
            content  = content.replaceAll(regex,replacement);
        }catch(Exception ex){
            log.error("HR warn parse message error! content,{},regex{},replacement{},message: {}",
                    new Object[]{content,regex,replacement,ex.getMessage()});
        }
        return content;
    }
}
