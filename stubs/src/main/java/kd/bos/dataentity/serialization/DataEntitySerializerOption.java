// Stand-in for the host platform (kd.bos): options of row serialization.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeComplexProperty = true;

    public boolean isIncludeComplexProperty() { return includeComplexProperty; }

    public void setIncludeComplexProperty(boolean v) { this.includeComplexProperty = v; }
}
