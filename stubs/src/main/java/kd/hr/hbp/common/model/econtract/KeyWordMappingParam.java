// Stand-in for the HR base platform (kd.hr.hbp): the keyword mapping of a contract template (main template, version) of a main entity
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.List;

public class KeyWordMappingParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mainEntityNumber;

    private Long mainContempId;

    private Long contempVid;

    private List<KeyWordMappingEntryParam> entryParam;

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public Long getMainContempId() {
        return mainContempId;
    }

    public void setMainContempId(Long mainContempId) {
        this.mainContempId = mainContempId;
    }

    public Long getContempVid() {
        return contempVid;
    }

    public void setContempVid(Long contempVid) {
        this.contempVid = contempVid;
    }

    public List<KeyWordMappingEntryParam> getEntryParam() {
        return entryParam;
    }

    public void setEntryParam(List<KeyWordMappingEntryParam> entryParam) {
        this.entryParam = entryParam;
    }
}
