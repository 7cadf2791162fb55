// Stand-in for the host platform (kd.bos): the metadata of a multi-select base-data field.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private boolean openFuzzyQuery = true;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public boolean isOpenFuzzyQuery() { return openFuzzyQuery; }
    public void setOpenFuzzyQuery(boolean openFuzzyQuery) { this.openFuzzyQuery = openFuzzyQuery; }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> m = super.toMap();
        if (baseEntityId != null) m.put("baseEntityId", baseEntityId);
        m.put("openFuzzyQuery", openFuzzyQuery);
        return m;
    }
}
