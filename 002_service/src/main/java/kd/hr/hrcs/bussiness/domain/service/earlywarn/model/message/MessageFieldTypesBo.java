/*
 * Holds, for one channel and locale, a MsgFieldsTypes object for each of four message parts:
 * title, main body, table and closing text. These parts line up with the texts of
 * MessageContentConfigBo. The class only stores and returns these references, and each one is null
 * until its setter runs.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.MsgFieldsTypes;

/**
 * 数据封装类
 * 消息内容-渠道-分语种-各部分类型封装
 */

@ExcludeFromJacocoGeneratedReport
public class MessageFieldTypesBo {
    /**
     * The channel this set of part types applies to; it is paired with localeId.
     */
    private String channel;

    /**
     * The locale of the message content whose parts these types describe.
     */
    private String localeId;

    /**
     * 消息标题-类型封装对象
     */
    private MsgFieldsTypes msgFieldsTypesTitle;

    /**
     * 消息正文(主体)-类型封装对象
     */
    private MsgFieldsTypes msgFieldsTypesMain;
    /**
     * 消息表格-类型封装对象
     */
    private MsgFieldsTypes msgFieldsTypesTable;

    /**
     * 消息正文(结尾)-类型封装对象
     */
    private MsgFieldsTypes msgFieldsTypesEnd;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public MsgFieldsTypes getMsgFieldsTypesTitle() {
        return msgFieldsTypesTitle;
    }

    public void setMsgFieldsTypesTitle(MsgFieldsTypes msgFieldsTypesTitle) {
        this.msgFieldsTypesTitle = msgFieldsTypesTitle;
    }

    public MsgFieldsTypes getMsgFieldsTypesMain() {
        return msgFieldsTypesMain;
    }

    public void setMsgFieldsTypesMain(MsgFieldsTypes msgFieldsTypesMain) {
        this.msgFieldsTypesMain = msgFieldsTypesMain;
    }

    public MsgFieldsTypes getMsgFieldsTypesTable() {
        return msgFieldsTypesTable;
    }

    public void setMsgFieldsTypesTable(MsgFieldsTypes msgFieldsTypesTable) {
        this.msgFieldsTypesTable = msgFieldsTypesTable;
    }

    public MsgFieldsTypes getMsgFieldsTypesEnd() {
        return msgFieldsTypesEnd;
    }

    public void setMsgFieldsTypesEnd(MsgFieldsTypes msgFieldsTypesEnd) {
        this.msgFieldsTypesEnd = msgFieldsTypesEnd;
    }
}
