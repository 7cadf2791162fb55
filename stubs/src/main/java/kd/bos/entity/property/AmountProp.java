// Stand-in for the host platform (kd.bos): an amount field, its currency taken from another field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
    private String controlPropName;

    public String getControlPropName() { return controlPropName; }

    public void setControlPropName(String controlPropName) { this.controlPropName = controlPropName; }
}
