/*
 * Holds one row of a sub-entity cell: the entry id, the entry number, a set of data keys, and a
 * StringBuilder that collects the row's text.
 */
package kd.hr.hrcs.common.model.label;

import java.util.Set;

public class LabelExcelMulFieldRowBo {

    private Object entryId;

    private String entryNumber;

    private Set<String> dataKeySet;

    /**
     * The same builder instance is returned by the getter, so text appended by any holder of it
     * accumulates here; replacing it through the setter discards what was built.
     */
    private StringBuilder contextBuilder;

    public LabelExcelMulFieldRowBo(Object entryId, String entryNumber, Set<String> dataKeySet, StringBuilder contextBuilder) {
        this.entryId = entryId;
        this.entryNumber = entryNumber;
        this.dataKeySet = dataKeySet;
        this.contextBuilder = contextBuilder;
    }

    /**
     * Returns the live builder rather than a copy or a String snapshot.
     */
    public StringBuilder getContextBuilder() {
        return contextBuilder;
    }

    public void setContextBuilder(StringBuilder contextBuilder) {
        this.contextBuilder = contextBuilder;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public Set<String> getDataKeySet() {
        return dataKeySet;
    }

    public void setDataKeySet(Set<String> dataKeySet) {
        this.dataKeySet = dataKeySet;
    }
}
