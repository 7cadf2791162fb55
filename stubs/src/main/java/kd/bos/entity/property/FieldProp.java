// Stand-in for the host platform (kd.bos): a field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;
    private boolean mustInput;

    public FieldProp() {
    }

    @Override
    public boolean isMustInput() { return mustInput; }

    public boolean getMustInput() { return mustInput; }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
