// Stand-in for the host platform (kd.bos): the metadata of a date-range field, whose start and end are kept under two keys.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DateRangeField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() { return startDateFieldKey; }
    public void setStartDateFieldKey(String startDateFieldKey) { this.startDateFieldKey = startDateFieldKey; }
    public String getEndDateFieldKey() { return endDateFieldKey; }
    public void setEndDateFieldKey(String endDateFieldKey) { this.endDateFieldKey = endDateFieldKey; }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> m = super.toMap();
        if (startDateFieldKey != null) m.put("startDateFieldKey", startDateFieldKey);
        if (endDateFieldKey != null) m.put("endDateFieldKey", endDateFieldKey);
        return m;
    }
}
