package kd.hr.hrcs.bussiness.service.esign.bo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A request to authorise seals for signing without verification: the corporate's id at the
 * provider, the seals (provider seal ids), the user who asks, and the local authorisation record
 * of each seal (provider seal id -> local primary key).
 */
public class SealAuthInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String openCorpId;
    /**
     * Held as objects. FddAcrossCorporateAuth parses each element's text as a long, so every
     * element must print as a whole number.
     */
    private Set<Object> sealIds;
    private String clientUserId;
    /**
     * Keyed by the provider seal id as text. The value is the local authorisation record's primary
     * key.
     */
    private Map<String, Long> sealIdMappingPkId = new HashMap<>(4);

    /**
     * clientUserId stays null until it is set.
     */
    public SealAuthInfo(String openCorpId, Set<Object> sealIds) {
        this.openCorpId = openCorpId;
        this.sealIds = sealIds;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public Set<Object> getSealIds() {
        return sealIds;
    }

    public void setSealIds(Set<Object> sealIds) {
        this.sealIds = sealIds;
    }

    public String getClientUserId() {
        return clientUserId;
    }

    public void setClientUserId(String clientUserId) {
        this.clientUserId = clientUserId;
    }

    public Map<String, Long> getSealIdMappingPkId() {
        return sealIdMappingPkId;
    }

    public void setSealIdMappingPkId(Map<String, Long> sealIdMappingPkId) {
        this.sealIdMappingPkId = sealIdMappingPkId;
    }
}
