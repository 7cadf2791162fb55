/*
 * Holds the pieces of one outgoing message: channel, title, a body split into main text, tables
 * and ending, a full and a plain-text content, a grouping value, the receivers, and PC and mobile
 * view links. It is a plain mutable bean with no checks or defaults. Each setter stores the given
 * reference and each getter returns it unchanged, so lists and maps stay shared with the caller.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;

/**
 * 消息信息
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HRMessageInfo {

	/**
	 * 消息渠道类型
	 */
	private String channel;

	private String title;

	private String msgMain;

	/**
	 * Unlike the other fields this one is package-private, so code in the same package can reach
	 * it without the accessors. It is a nested list: the outer list holds groups, each a list of
	 * MessageTableConfigBo entries.
	 */
	List<List<MessageTableConfigBo>> msgTableLists;

	private String msgEnd;


	private String content;

	/**
	 * Set and read independently of content; nothing here derives one from the other.
	 */
	private String plainTextContent;


	private String groupDimValue;

	/**
	 * 指定接收人员id
	 */
	private List<Long> receiverUserIds;

	/**
	 * 按标识自定义的接收人员
	 */
	private Map<String, List<String>> customReceivers;


	private String contentUrl;

	private String mobContentUrl;


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsgMain() {
		return msgMain;
	}

	public void setMsgMain(String msgMain) {
		this.msgMain = msgMain;
	}

	public List<List<MessageTableConfigBo>> getMsgTableLists() {
		return msgTableLists;
	}

	public void setMsgTableLists(List<List<MessageTableConfigBo>> msgTableLists) {
		this.msgTableLists = msgTableLists;
	}

	public String getMsgEnd() {
		return msgEnd;
	}

	public void setMsgEnd(String msgEnd) {
		this.msgEnd = msgEnd;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Receivers come from two separate fields, explicit user ids and customReceivers keyed by a
	 * string; either may be null if never set.
	 */
	public List<Long> getReceiverUserIds() {
		return receiverUserIds;
	}

	public void setReceiverUserIds(List<Long> receiverUserIds) {
		this.receiverUserIds = receiverUserIds;
	}

	public Map<String, List<String>> getCustomReceivers() {
		return customReceivers;
	}

	public void setCustomReceivers(Map<String, List<String>> customReceivers) {
		this.customReceivers = customReceivers;
	}

	public String getPlainTextContent() {
		return plainTextContent;
	}

	public void setPlainTextContent(String plainTextContent) {
		this.plainTextContent = plainTextContent;
	}

	public String getGroupDimValue() {
		return groupDimValue;
	}

	public void setGroupDimValue(String groupDimValue) {
		this.groupDimValue = groupDimValue;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * 消息中心pc查看链接
	 */
	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	/**
	 * 消息中心移动查看链接
	 */
	public String getMobContentUrl() {
		return mobContentUrl;
	}

	public void setMobContentUrl(String mobContentUrl) {
		this.mobContentUrl = mobContentUrl;
	}

}
