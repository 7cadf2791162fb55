package kd.hr.hrcs.formplugin.web.perm.role;

/**
 * Reads the parts of a function-permission tree node id. A business object's node id is
 * "entityId|entityNumber@appId#entity" (for an information-class object the "appId" part is the
 * class mark of its parent node).
 */
public class AllFuncPermTreeUtil {

    private AllFuncPermTreeUtil() {
    }

    /** The business object's id: the text before '|'; null when the id has no '|'. */
    public static String getEntityIdFromNodeId(String nodeId) {
        int bar = nodeId == null ? -1 : nodeId.indexOf('|');
        return bar < 0 ? null : nodeId.substring(0, bar);
    }

    /** The business object's number: between '|' and '@'; null when the id is not shaped so. */
    public static String getEntityNumFromNodeId(String nodeId) {
        int bar = nodeId == null ? -1 : nodeId.indexOf('|');
        int at = nodeId == null ? -1 : nodeId.indexOf('@', bar + 1);
        return bar < 0 || at < 0 ? null : nodeId.substring(bar + 1, at);
    }

    /** The application id (or class mark): between '@' and '#'; null when the id is not shaped so. */
    public static String getAppIdFromNodeId(String nodeId) {
        int at = nodeId == null ? -1 : nodeId.lastIndexOf('@');
        int hash = nodeId == null ? -1 : nodeId.indexOf('#', at + 1);
        return at < 0 || hash < 0 ? null : nodeId.substring(at + 1, hash);
    }
}
