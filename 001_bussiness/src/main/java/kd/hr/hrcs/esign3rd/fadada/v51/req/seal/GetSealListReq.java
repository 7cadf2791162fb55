package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import java.util.List;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * Asks for the seals of a corporate, of some categories when a filter is given.
 */
public class GetSealListReq extends BaseReq {

    private String openCorpId;
    /**
     * Left null, no category filter is set and seals of every category are asked for.
     */
    private SealListFilter listFilter;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public SealListFilter getListFilter() {
        return listFilter;
    }

    public void setListFilter(SealListFilter listFilter) {
        this.listFilter = listFilter;
    }

    /**
     * Seal categories to keep.
     */
    public static class SealListFilter {

        /**
         * Several categories can be kept at once.
         */
        private List<String> categoryType;

        public List<String> getCategoryType() {
            return categoryType;
        }

        public void setCategoryType(List<String> categoryType) {
            this.categoryType = categoryType;
        }
    }
}
