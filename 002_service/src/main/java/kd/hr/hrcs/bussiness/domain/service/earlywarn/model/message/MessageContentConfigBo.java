/*
 * Holds one channel's configured message content for a locale: title, main body, table title, the
 * table as MessageTableConfigBo entries, and closing text. It has only plain fields with
 * accessors. Every field is null until set, and getMsgTable returns the stored list itself.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 数据封装类
 * 方案消息内容渠道配置
 */
@ExcludeFromJacocoGeneratedReport
public class MessageContentConfigBo {
    /**
     * 方案-消息内容-渠道
     */
    private String channel;

    /**
     * Together with channel, it tells which channel-and-locale variant of the content this object
     * holds.
     */
    private String localeId;

    /**
     * 消息标题
     */
    private String msgTitle;

    /**
     * 消息正文(主体)
     */
    private String msgMain;

    /**
     * Stored as its own text, separate from the msgTable entries.
     */
    private String msgTableTitle;

    /**
     * 消息表格
     */
    private List<MessageTableConfigBo> msgTable;

    /**
     * 消息正文(结尾)
     */
    private String msgEnd;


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

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgMain() {
        return msgMain;
    }

    public void setMsgMain(String msgMain) {
        this.msgMain = msgMain;
    }

    public List<MessageTableConfigBo> getMsgTable() {
        return msgTable;
    }

    public void setMsgTable(List<MessageTableConfigBo> msgTable) {
        this.msgTable = msgTable;
    }

    public String getMsgEnd() {
        return msgEnd;
    }

    public void setMsgEnd(String msgEnd) {
        this.msgEnd = msgEnd;
    }

    public String getMsgTableTitle() {
        return msgTableTitle;
    }

    public void setMsgTableTitle(String msgTableTitle) {
        this.msgTableTitle = msgTableTitle;
    }
}
