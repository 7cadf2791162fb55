/*
 * Gathers one application's data in a mutable holder: a bill number, message id, user id,
 * publisher id, scene id, an action string, a set of user ids, and lists of AssignRd and CancelRd
 * entries. Callers fill it through setters and read it through getters in any order, and nothing
 * is validated or derived. The user-id set and both lists start as empty Guava-built collections
 * sized for 16. Getters therefore return usable collections until a setter swaps in another value,
 * which may be null.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * 用户授权人员权限方案占用申请人员
 */
public class ApplyRd {
	/**
	 * 单据编码
	 */
	private String billNo;
	/**
	 * 接口中的消息ID
	 */
	private Long messageId;
	/**
	 * 信息中心的userId
	 */
	private Long userId;
	/**
	 * 占用申请人id
	 */
	private Long msgPublisher;
	/**
	 * 品牌SceneId
	 */
	private Long sceneId;
	/**
	 * 动态授权状态Action
	 */
	private String authAction;
	/**
	 * 用户id集合
	 */
	private Set<Long> userSet = Sets.newHashSetWithExpectedSize(16);
	/**
	 * 分配信息
	 */
	private List<AssignRd> assignRdList = Lists.newArrayListWithExpectedSize(16);
	/**
	 * CancelRd
	 */
	private List<CancelRd> cancelRdList = Lists.newArrayListWithExpectedSize(16);


	public String getBillNo() {
		return this.billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}


	/**
	 * Returns the field itself, not a copy, so adding ids to the result changes this object.
	 */
	public Set<Long> getUserSet() {
		return this.userSet;
	}

	/**
	 * Replaces the starting empty set outright; passing null makes getUserSet return null.
	 */
	public void setUserSet(Set<Long> userSet) {
		this.userSet = userSet;
	}


	public Long getMessageId() {
		return this.messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}


	public Long getUserId() {
		return this.userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}


	public Long getMsgPublisher() {
		return this.msgPublisher;
	}

	public void setMsgPublisher(Long msgPublisher) {
		this.msgPublisher = msgPublisher;
	}


	public Long getSceneId() {
		return this.sceneId;
	}

	public void setSceneId(Long sceneId) {
		this.sceneId = sceneId;
	}


	public String getAuthAction() {
		return this.authAction;
	}

	public void setAuthAction(String authAction) {
		this.authAction = authAction;
	}

	/**
	 * Hands out the live list, so entries can be appended without calling setAssignRdList.
	 */
	public List<AssignRd> getAssignRdList() {
		return this.assignRdList;
	}

	public void setAssignRdList(List<AssignRd> assignRdList) {
		this.assignRdList = assignRdList;
	}


	public List<CancelRd> getCancelRdList() {
		return this.cancelRdList;
	}

	public void setCancelRdList(List<CancelRd> cancelRdList) {
		this.cancelRdList = cancelRdList;
	}

	@Override
	public String toString() {
		// The set and lists print through their own toString, so nested entries appear inline;
		// null fields print as null.
		return "ApplyRd{" +
				"billNo='" + billNo + '\'' +
				", messageId=" + messageId +
				", userId=" + userId +
				", msgPublisher=" + msgPublisher +
				", sceneId=" + sceneId +
				", authAction='" + authAction + '\'' +
				", userSet=" + userSet +
				", assignRdList=" + assignRdList +
				", cancelRdList=" + cancelRdList +
				'}';
	}
}
