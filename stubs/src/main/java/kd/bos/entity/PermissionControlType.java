// Stand-in for the host platform (kd.bos): how an entity's permissions are checked (metadata "permission").
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PermissionControlType implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean controlFunction = true;
    private String dimension = "bos_org";
    private String dataDimension;
    private String dataDimensionField;
    private List<String> publishApps = new ArrayList<>();

    public boolean isControlFunction() { return controlFunction; }

    public void setControlFunction(boolean controlFunction) { this.controlFunction = controlFunction; }

    public String getDimension() { return dimension; }

    public void setDimension(String dimension) { this.dimension = dimension; }

    public String getDataDimension() { return dataDimension; }

    public void setDataDimension(String dataDimension) { this.dataDimension = dataDimension; }

    public String getDataDimensionField() { return dataDimensionField; }

    public void setDataDimensionField(String dataDimensionField) { this.dataDimensionField = dataDimensionField; }

    public List<String> getPublishApps() { return publishApps; }

    public void setPublishApps(List<String> publishApps) { this.publishApps = publishApps; }
}
