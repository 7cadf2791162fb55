/*
 * Data part of the getSealList response: the corporate's seals, one GetListSealInfo each.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

import java.util.List;

/**
 * The seals of a corporate.
 */
public class GetSealListRes {

    private List<GetListSealInfo> sealInfos;

    public List<GetListSealInfo> getSealInfos() {
        return sealInfos;
    }

    public void setSealInfos(List<GetListSealInfo> sealInfos) {
        this.sealInfos = sealInfos;
    }

}
