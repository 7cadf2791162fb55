/*
 * Builds log text for lists of dynamic authorisation schemes. Conditions are shown only by their
 * length, not their content. writeSchemeListLog logs the list in chunks of five through
 * getSchemeDealResultInfo. getSchemeSimpleInfo gives a shorter summary with the list size first.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

@ExcludeFromJacocoGeneratedReport
public class DynaPermLogService {
    /**
     * Output looks like "[size:2, {id=…, …}\n, {id=…}\n]", with one brace group per scheme.
     */
    public static String getSchemeSimpleInfo(List<DynaScheme> schemeList) {
        StringBuilder sb = new StringBuilder();
        sb.append("[size:").append(schemeList.size());
        for (DynaScheme scheme : schemeList) {
            sb.append(", {id=").append(scheme.getId());
            sb.append(", number='").append(scheme.getNumber()).append('\'');
            sb.append(", name='").append(scheme.getName()).append('\'');
            sb.append(", authAction='").append(scheme.getAuthAction()).append('\'');
            // Each scheme must have a non-null condition, because length() is called on it.
            sb.append(", conditionLength=").append(scheme.getCondition().length());
            sb.append("}\n");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Splits the list into groups of five so that no single log entry holds every scheme.
     */
    public static void writeSchemeListLog(Log logger, List<DynaScheme> schemeList) {
        int schemeSize = schemeList.size();
        // For example, 12 schemes give the ranges 0–5, 5–10 and 10–12, logged with the labels 1, 6
        // and 11.
        for (int idx = 0; idx < schemeSize; idx += 5) {
            int endIndex = Math.min(schemeSize, idx + 5);
            String schemeLogStr = getSchemeDealResultInfo(schemeList.subList(idx, endIndex));
            // The label is the 1-based position of the chunk's first scheme.
            logger.info("DynaPermMsgConsumer result:true,schemeList-{}: {}", idx + 1, schemeLogStr);
        }
    }

    /**
     * Each scheme's entry ends with a blank line. Its detail lines depend on the auth action.
     */
    public static String getSchemeDealResultInfo(List<DynaScheme> schemeList) {
        StringBuilder sb = new StringBuilder();
        for (DynaScheme scheme : schemeList) {
            String authAction = scheme.getAuthAction();
            sb.append("{id=").append(scheme.getId());
            sb.append(", number='").append(scheme.getNumber()).append('\'');
            sb.append(", name='").append(scheme.getName()).append('\'');
            sb.append(", conditionLength=").append(scheme.getCondition().length());
            sb.append(", authAction='").append(authAction).append('\'');
            sb.append(", roleList=").append(scheme.getRoleList());
            // "action=null" means the scheme has neither files to assign nor relations to cancel.
            // Otherwise ASSIGN, CANCEL or both are listed.
            if (CollectionUtils.isEmpty(scheme.getNeedAssignPermFiles())
                    && CollectionUtils.isEmpty(scheme.getNeedCancelRelats())) {
                sb.append(", action=null").append("\n");
            } else {
                sb.append(", action=[");
                if (CollectionUtils.isNotEmpty(scheme.getNeedAssignPermFiles())) {
                    sb.append(" ASSIGN ");
                }
                if (CollectionUtils.isNotEmpty(scheme.getNeedCancelRelats())) {
                    sb.append(" CANCEL ");
                }
                sb.append("]\n");
            }
            // Auth actions "2" and "3" add the cancel-side details.
            if (HRStringUtils.equals(authAction, "2") || HRStringUtils.equals(authAction, "3")) {
                sb.append("cancelPersonItemId=").append(scheme.getCancelPersonItemId());
                sb.append(", cancelPersonInfos=").append(scheme.getCancelPersonInfos());
                sb.append(", noMatchedUserIds=").append(scheme.getNoMatchedUserIds());
                sb.append(", needCancelRelatIds=").append(scheme.getNeedCancelRelats()).append("\n");
            }

            // Auth actions "1" and "3" add the assign-side details, so "3" prints both blocks.
            if (HRStringUtils.equals(authAction, "1") || HRStringUtils.equals(authAction, "3")) {
                sb.append("assignPersonItemId=").append(scheme.getAssignPersonItemId());
                sb.append(", assignPersonInfos=").append(scheme.getAssignPersonInfos());
                sb.append(", matchedAssignPersonInfos=").append(scheme.getMatchedAssignPersonInfos());
                sb.append(", needAssignPermFiles=").append(scheme.getNeedAssignPermFiles()).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
