/*
 * Holds the same data as ApplyRd except the top-level user id: a bill number, message id,
 * publisher id, scene id, action string, a user-id set, and lists of AssignRecord and CancelRecord
 * entries. It is a plain mutable holder, filled and read through accessors in any order, with no
 * checks. The set and lists start empty and sized for 16, so getters return usable collections
 * until a setter replaces them.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * 记录分配和取消分配的数据
 * notice 有用到userId字段时，请更换多维、动态的底层组件
 */
public class ApplyRecord {
    /**
     * 单据编码
     */
    private String billNo;
    /**
     * 接口中的消息ID
     */
    private Long messageId;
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
    private List<AssignRecord> assignRecordList = Lists.newArrayListWithExpectedSize(16);
    /**
     * CancelRd
     */
    private List<CancelRecord> cancelRecordList = Lists.newArrayListWithExpectedSize(16);

    public String getBillNo() {
        return this.billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Returns the live set, so changes made by one caller are seen by every other code path
     * holding this object.
     */
    public Set<Long> getUserSet() {
        return this.userSet;
    }

    public void setUserSet(Set<Long> userSet) {
        this.userSet = userSet;
    }

    public Long getMessageId() {
        return this.messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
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
     * Keeps the AssignRd-style accessor name, but reads and returns assignRecordList itself, not a
     * copy.
     */
    public List<AssignRecord> getAssignRdList() {
        return this.assignRecordList;
    }

    public void setAssignRdList(List<AssignRecord> assignRecordList) {
        this.assignRecordList = assignRecordList;
    }


    /**
     * Same naming pattern: reads cancelRecordList and returns it live.
     */
    public List<CancelRecord> getCancelRdList() {
        return this.cancelRecordList;
    }

    public void setCancelRdList(List<CancelRecord> cancelRecordList) {
        this.cancelRecordList = cancelRecordList;
    }

    @Override
    public String toString() {
        // Output starts with the label ApplyRd and keys the lists as assignRdList and
        // cancelRdList, so text from this class reads like ApplyRd output without a userId entry.
        return "ApplyRd{" +
                "billNo='" + billNo + '\'' +
                ", messageId=" + messageId +
                ", msgPublisher=" + msgPublisher +
                ", sceneId=" + sceneId +
                ", authAction='" + authAction + '\'' +
                ", userSet=" + userSet +
                ", assignRdList=" + assignRecordList +
                ", cancelRdList=" + cancelRecordList +
                '}';
    }
}
