// Stand-in for the HR base platform (kd.hr.hbp): a text with its resource id, in the one language here.
package kd.hr.hbp.common.model;

public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
