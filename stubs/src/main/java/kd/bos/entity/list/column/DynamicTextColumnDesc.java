// Stand-in for the host platform (kd.bos): a list column whose text the plug-ins compute per row (packageData).
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc {
    private final String key;

    public DynamicTextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
