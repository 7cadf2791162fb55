// Stand-in for the host platform (kd.bos): the operations' business-rule sets; the stand-in keeps
// no rule-set cache, so there is nothing to clear.
package kd.bos.servicehelper;

public class OpBizRuleSetServiceHelper {

    private OpBizRuleSetServiceHelper() {
    }

    public static void clearCache() {
    }
}
