// Stand-in for the host platform (kd.bos): a reference to a row of another entity ("target" in metadata).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private boolean mustInput;
    private String displayProp = "name";
    private String numberProp = "number";

    public BasedataProp() {
    }

    public String getBaseEntityId() { return getTargetEntity(); }

    public void setBaseEntityId(String entity) { setTargetEntity(entity); }

    @Override
    public boolean isMustInput() { return mustInput; }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    public String getDisplayProp() { return displayProp; }

    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }

    public String getNumberProp() { return numberProp; }

    public void setNumberProp(String numberProp) { this.numberProp = numberProp; }
}
