// Stand-in for the host platform (kd.bos): a reference to a row of another entity ("target" in metadata).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField {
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

    private String editSearchProp;
    private String refIdPropName;
    private DynamicSimpleProperty refIdProp;

    public String getEditSearchProp() { return editSearchProp; }

    public void setEditSearchProp(String editSearchProp) { this.editSearchProp = editSearchProp; }

    /** A new property for the id of the referenced row ("<name>_id"). */
    public DynamicSimpleProperty createRefIDProp() {
        DynamicSimpleProperty p = new DynamicSimpleProperty(getName() + "_id", Long.class, 0L);
        p.setDbIgnore(isDbIgnore());
        return p;
    }

    public DynamicSimpleProperty getRefIdProp() { return refIdProp; }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) { this.refIdProp = refIdProp; }

    public String getRefIdPropName() { return refIdPropName != null ? refIdPropName : getName() + "_id"; }

    public void setRefIdPropName(String refIdPropName) { this.refIdPropName = refIdPropName; }

    public void setNumberProp(String numberProp) { this.numberProp = numberProp; }
}
