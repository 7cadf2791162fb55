/*
 * Holds one data source of a dynamic permission scheme: its id and number, a flag marking it as
 * the cancel-authorization source, the person items that select grantees, and the settings that
 * give rule parameters their values. DynaPermConsumeContext keeps one instance for assigning and
 * one for cancelling.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.List;

/**
 * 功能描述：动态权限方案数据源对象
 */
public class DynaDs {
    /**
     * 订阅方案ID
     */
    private Long id;
    /**
     * Identifying number of the source, stored alongside the id and set independently of it.
     */
    private String number;


    /**
     * 是否消息取消授权方案
     */
    private boolean isCancelDs;

    /**
     * 授权人员配置列表
     */
    private List<DynaDsPersonItem> personItemList;

    /**
     * 授权规则参数值配置列表
     */
    private List<DynaDsParam> paramList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isCancelDs() {
        return isCancelDs;
    }

    public void setCancelDs(boolean cancelDs) {
        isCancelDs = cancelDs;
    }

    /**
     * Both lists are stored and returned by reference without a copy, so a caller's changes show
     * through this object; they stay null until set.
     */
    public List<DynaDsPersonItem> getPersonItemList() {
        return personItemList;
    }

    public void setPersonItemList(List<DynaDsPersonItem> personItemList) {
        this.personItemList = personItemList;
    }

    public List<DynaDsParam> getParamList() {
        return paramList;
    }

    public void setParamList(List<DynaDsParam> paramList) {
        this.paramList = paramList;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
