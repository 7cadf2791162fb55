/*
 * Holds a scheme's id, name and JSON, its roles, assign and cancel scene details, an action, a day
 * count, flags, message center and publisher ids, and the people to assign and to cancel. Identity
 * rests on id alone, so equals and hashCode ignore every other field. The member sets start empty,
 * while the role list and scene fields stay null until set. The class is marked deprecated.
 */
package kd.hr.hrcs.common.model.perm;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

@Deprecated
public class SchemeInfo {

    private Long id;

    private String name;

    private String json;

    private List<SceneRoleInfo> roleList;

    private SceneInfo assignSceneInfo;

    private SceneInfo cancelSceneInfo;

    private String authAction;

    /**
     * Primitive, so an unset value reads as 0; containManualAssign likewise reads as false.
     */
    private int assignDays;

    private boolean containManualAssign;

    private Long msgCenterId;

    private Long publisherId;

    /**
     * A HashSet, so duplicate members are judged by PersonInfo's own equals and hashCode.
     */
    private Set<PersonInfo> assignMember = Sets.newHashSetWithExpectedSize(16);

    private Set<PersonInfo> cancelMember = Sets.newHashSetWithExpectedSize(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Long getMsgCenterId() {
        return msgCenterId;
    }

    public void setMsgCenterId(Long msgCenterId) {
        this.msgCenterId = msgCenterId;
    }

    public Long getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(Long publisherId) {
        this.publisherId = publisherId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<SceneRoleInfo> getRoleList() {
        return roleList;
    }

    public void setRoleList(List<SceneRoleInfo> roleList) {
        this.roleList = roleList;
    }

    public String getAuthAction() {
        return authAction;
    }

    public void setAuthAction(String authAction) {
        this.authAction = authAction;
    }

    public int getAssignDays() {
        return assignDays;
    }

    public void setAssignDays(int assignDays) {
        this.assignDays = assignDays;
    }

    public boolean isContainManualAssign() {
        return containManualAssign;
    }

    public void setContainManualAssign(boolean containManualAssign) {
        this.containManualAssign = containManualAssign;
    }

    public Set<PersonInfo> getAssignMember() {
        return assignMember;
    }

    /**
     * Replaces the set; a null argument makes getAssignMember return null.
     */
    public void setAssignMember(Set<PersonInfo> assignMember) {
        this.assignMember = assignMember;
    }

    public Set<PersonInfo> getCancelMember() {
        return cancelMember;
    }

    public void setCancelMember(Set<PersonInfo> cancelMember) {
        this.cancelMember = cancelMember;
    }

    public SceneInfo getAssignSceneInfo() {
        return assignSceneInfo;
    }

    public void setAssignSceneInfo(SceneInfo assignSceneInfo) {
        this.assignSceneInfo = assignSceneInfo;
    }

    public SceneInfo getCancelSceneInfo() {
        return cancelSceneInfo;
    }

    public void setCancelSceneInfo(SceneInfo cancelSceneInfo) {
        this.cancelSceneInfo = cancelSceneInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances whose id is null compare equal, because Objects.equals treats two nulls as
        // equal.
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        // Because of the getClass check above, a subclass instance never equals a SchemeInfo,
        // which an instanceof check would allow.
        SchemeInfo that = (SchemeInfo)o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes only id, matching equals. Changing id while the object is in a hash set or is a
        // map key leaves it filed under the old hash.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Omits msgCenterId and publisherId. roleList and the member sets print through their
        // elements' toString, so the output grows with their size.
        return "SchemeInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", json='" + json + '\'' +
                ", roleList=" + roleList +
                ", assignSceneInfo=" + assignSceneInfo +
                ", cancelSceneInfo=" + cancelSceneInfo +
                ", authAction='" + authAction + '\'' +
                ", assignDays=" + assignDays +
                ", containManualAssign=" + containManualAssign +
                ", assignMember=" + assignMember +
                ", cancelMember=" + cancelMember +
                '}';
    }
}
