// Stand-in for the HR base platform (kd.hr.hbp): an e-sign provider's view of a signed contract
// (its documents' download links).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.List;

public class ContractView implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> downloadUrlList;

    public List<String> getDownloadUrlList() {
        return downloadUrlList;
    }

    public void setDownloadUrlList(List<String> downloadUrlList) {
        this.downloadUrlList = downloadUrlList;
    }
}
