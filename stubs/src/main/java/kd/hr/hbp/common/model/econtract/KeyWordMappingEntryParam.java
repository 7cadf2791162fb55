// Stand-in for the HR base platform (kd.hr.hbp): one keyword of a contract template mapped to a common variable, in a language
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class KeyWordMappingEntryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String wordField;

    private Long commonVarId;

    private String lang;

    public String getWordField() {
        return wordField;
    }

    public void setWordField(String wordField) {
        this.wordField = wordField;
    }

    public Long getCommonVarId() {
        return commonVarId;
    }

    public void setCommonVarId(Long commonVarId) {
        this.commonVarId = commonVarId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
