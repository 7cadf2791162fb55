// Stand-in for the cloud e-contract signing service (the platform's own cloud sign): keeps, in memory,
// the signing companies (financial orgs) with their certificate and seal, the persons who passed
// identity checks, and the contracts uploaded for signing with who has signed them.
package standin.econtract;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class CloudSignServer {

    /** a contract at the service */
    public static final class Contract {
        public final String contractNo;
        public final Long fiorg;
        public final Long templateId;
        public final Long templateTypeId;
        public final Set<String> signers = new LinkedHashSet<>();
        public final Set<String> signed = new LinkedHashSet<>();
        public boolean companySigned;
        public boolean cancelled;

        Contract(String contractNo, Long fiorg, Long templateId, Long templateTypeId) {
            this.contractNo = contractNo;
            this.fiorg = fiorg;
            this.templateId = templateId;
            this.templateTypeId = templateTypeId;
        }
    }

    private static final String BASE = "https://cloudsign.localhost";
    private static final Map<Long, Boolean> SUBJECTS = new LinkedHashMap<>();
    private static final Map<String, String> AUTHED = new LinkedHashMap<>();
    private static final Map<String, Contract> CONTRACTS = new LinkedHashMap<>();
    private static int seq;

    private CloudSignServer() {
    }

    public static synchronized void reset() {
        SUBJECTS.clear();
        AUTHED.clear();
        CONTRACTS.clear();
        seq = 0;
    }

    /** A financial org registers as a signing company (its certificate), with or without its own seal. */
    public static synchronized void addSubject(long fiorg, boolean withSeal) {
        SUBJECTS.put(fiorg, withSeal);
    }

    /** A person (by name digest and identity number) passed the identity check. */
    public static synchronized void authenticate(String nameMd5, String identity) {
        AUTHED.put(nameMd5, identity);
    }

    /** A signer signs the contract on the service's page. */
    public static synchronized boolean personSigns(String contractNo, String nameMd5) {
        Contract c = CONTRACTS.get(contractNo);
        if (c == null || c.cancelled || !c.signers.contains(nameMd5)) return false;
        c.signed.add(nameMd5);
        return true;
    }

    public static synchronized boolean hasSubject(Long fiorg) {
        return SUBJECTS.containsKey(fiorg);
    }

    public static synchronized boolean hasSeal(Long fiorg) {
        return Boolean.TRUE.equals(SUBJECTS.get(fiorg));
    }

    /** "passed", "identity mismatch" or "not checked" for the person. */
    public static synchronized String authResult(String nameMd5, String identity) {
        String known = AUTHED.get(nameMd5);
        if (known == null) return "not checked";
        return known.equals(identity) ? "passed" : "identity mismatch";
    }

    /** Uploads a contract of the company for the signer; null when the company is not registered. */
    public static synchronized Contract upload(Long fiorg, Long templateId, Long templateTypeId, String signerNameMd5) {
        if (!SUBJECTS.containsKey(fiorg)) return null;
        Contract c = new Contract(String.format("KDC%06d", ++seq), fiorg, templateId, templateTypeId);
        c.signers.add(signerNameMd5);
        CONTRACTS.put(c.contractNo, c);
        return c;
    }

    public static synchronized Contract contract(String contractNo) {
        return CONTRACTS.get(contractNo);
    }

    /** The signer's page of the contract; null for an unknown contract or signer. */
    public static synchronized String signUrl(String contractNo, String nameMd5) {
        Contract c = CONTRACTS.get(contractNo);
        if (c == null || c.cancelled || !c.signers.contains(nameMd5)) return null;
        return BASE + "/sign/" + contractNo + "?signer=" + nameMd5;
    }

    /** The company signs with its seal; false without a seal or for an unknown or cancelled contract. */
    public static synchronized boolean companySign(Long fiorg, String contractNo) {
        Contract c = CONTRACTS.get(contractNo);
        if (c == null || c.cancelled || !c.fiorg.equals(fiorg) || !hasSeal(fiorg)) return false;
        c.companySigned = true;
        return true;
    }

    public static String previewUrl(String contractNo) {
        return BASE + "/view/" + contractNo;
    }

    public static String downloadUrl(String contractNo) {
        return BASE + "/file/" + contractNo + ".pdf";
    }

    /** Cancels a contract that is not fully signed yet. */
    public static synchronized boolean cancel(String contractNo) {
        Contract c = CONTRACTS.get(contractNo);
        if (c == null || c.cancelled || (c.companySigned && c.signed.containsAll(c.signers))) return false;
        c.cancelled = true;
        return true;
    }
}
