/*
 * Carries the settings that a generic scene configuration page loads: queryable and calculated
 * fields, the common conditions, operator lists keyed by string, an init flag, a status and the
 * enabled languages. It has only getters and setters and no equals override, so two instances
 * compare by identity.
 */
package kd.hr.hrcs.common.model.earlywarn.vo;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.inte.api.EnabledLang;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 通用的场景配置页面获取配置信息返回值
 */
public class WarnCommonConditionReturnVo implements Serializable {

    private static final long serialVersionUID = -5570290533990259322L;

    private String method;
    /**
     * These three lists start as the immutable Collections.emptyList(), so callers must use the
     * setters to supply content; the remaining reference fields start as null.
     */
    private List<WarnQueryFieldBo> queryFieldBos = Collections.emptyList();
    private List<WarnCalFieldBo> calFieldBos = Collections.emptyList();
    private List<WarnCommonConditionBo> conditionBos = Collections.emptyList();
    /**
     * 运算符控件字典
     */
    private Map<String, List<WarnFilterOperatorVo>> operatorMap;

    /**
     * Starts false until setInit is called, like any unset boolean field.
     */
    private boolean init;

    private String status;

    /**
     * Holds the platform's EnabledLang entries as given; the getter returns null when none were
     * set.
     */
    private List<EnabledLang> enabledLang;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<WarnQueryFieldBo> getQueryFieldBos() {
        return queryFieldBos;
    }

    public void setQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos) {
        this.queryFieldBos = queryFieldBos;
    }

    public List<WarnCalFieldBo> getCalFieldBos() {
        return calFieldBos;
    }

    public void setCalFieldBos(List<WarnCalFieldBo> calFieldBos) {
        this.calFieldBos = calFieldBos;
    }

    public List<WarnCommonConditionBo> getConditionBos() {
        return conditionBos;
    }

    public void setConditionBos(List<WarnCommonConditionBo> conditionBos) {
        this.conditionBos = conditionBos;
    }

    public Map<String, List<WarnFilterOperatorVo>> getOperatorMap() {
        return operatorMap;
    }

    public void setOperatorMap(Map<String, List<WarnFilterOperatorVo>> operatorMap) {
        this.operatorMap = operatorMap;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<EnabledLang> getEnabledLang() {
        return enabledLang;
    }

    public void setEnabledLang(List<EnabledLang> enabledLang) {
        this.enabledLang = enabledLang;
    }
}
