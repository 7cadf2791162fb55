/*
 * Exercises the e-contract service by name, with the cloud sign server reset and given its company
 * subjects before each test, and the provider and sign-flow rows loaded into the host. A contract
 * starts with toSign, which returns its number. Every later call (status, sign, cancel, download)
 * takes that number. Between calls the test signs the person's side on the server directly, so the
 * service's answers change with the server's state.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRMD5Util;
import standin.econtract.CloudSignServer;

/**
 * The e-contract service, called by name: with the cloud sign service online, contracts are
 * uploaded, signed and cancelled there; a contract with a provider's sign flow goes to the e-sign
 * service instead.
 */
class HRCSEContractServiceTest {

    private static final String SERVICE = "HRCSEContractService";
    private static final String ANN = "{\"fiorg\": 100001, \"name\": \"Ann\", \"identity\": \"ID-1\", \"mobile\": \"139\"}";

    @BeforeEach
    void data() {
        Host.reset();
        CloudSignServer.reset();
        // Org 100001 is registered with a seal and 100002 without one. Org 100003 is never added,
        // and the subject and upload checks below depend on that.
        CloudSignServer.addSubject(100001L, true);
        CloudSignServer.addSubject(100002L, false);
        // Only the second provider row is enabled. The sign flow's number, C-FDD-1, is the
        // contract number that later takes the provider route.
        Host.load("{\"hrcs_esignsp\": [{\"id\": 7001, \"number\": \"fadada\", \"enable\": \"0\"}, {\"id\": 7002, \"number\": \"fddcloud\", \"enable\": \"1\"}],"
            + " \"hrcs_signflow\": [{\"id\": 7501, \"number\": \"C-FDD-1\"}]}");
    }

    @Test
    void aContractIsUploadedSignedByBothAndCannotBeCancelledThen() {
        SignRespParam uploaded = (SignRespParam) Host.call(SERVICE, "toSign", "[" + ANN + "]");
        String no = uploaded.getContractNo();
        // The sign link carries the MD5 of the signer's name, the same key the server uses below
        // to record that person's signature.
        assertTrue(uploaded.getSignUrl().contains(HRMD5Util.getMD5String("Ann")));
        // signStatus covers the person's side only: false before personSigns and true after it,
        // although the company has not signed yet.
        assertFalse((Boolean) Host.call(SERVICE, "signStatus", "[" + ANN + ", \"" + no + "\"]"));
        CloudSignServer.personSigns(no, HRMD5Util.getMD5String("Ann"));
        assertTrue((Boolean) Host.call(SERVICE, "signStatus", "[" + ANN + ", \"" + no + "\"]"));
        Host.call(SERVICE, "sign", "[100001, 1, \"" + no + "\"]");
        assertTrue((Boolean) Host.call(SERVICE, "contractSignStatus", "[100001, \"" + no + "\"]"));
        // Once both sides have signed, cancel answers false instead of throwing, and the download
        // URL ends with the contract number plus .pdf.
        assertFalse((Boolean) Host.call(SERVICE, "cancel", "[100001, \"" + no + "\"]"));
        assertTrue(((SignRespParam) Host.call(SERVICE, "getPrevAndDown", "[100001, \"" + no + "\"]")).getFileUrl().endsWith(no + ".pdf"));
    }

    @Test
    void companiesMustBeRegisteredAndHaveASealToSign() {
        assertTrue((Boolean) Host.call(SERVICE, "contSubjectExists", "[100001]"));
        assertFalse((Boolean) Host.call(SERVICE, "contSubjectExists", "[100003]"));
        assertFalse((Boolean) Host.call(SERVICE, "isUploadSignature", "[100002]"));
        // An unregistered org fails at upload. An org without a seal can upload but fails at sign,
        // and its unsigned contract can still be cancelled.
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "toSign", "[{\"fiorg\": 100003, \"name\": \"Bob\", \"identity\": \"I\", \"mobile\": \"1\"}]"));
        String no = ((SignRespParam) Host.call(SERVICE, "toSign", "[{\"fiorg\": 100002, \"name\": \"Bob\", \"identity\": \"I\", \"mobile\": \"1\"}]")).getContractNo();
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "sign", "[100002, 1, \"" + no + "\"]"));
        assertTrue((Boolean) Host.call(SERVICE, "cancel", "[100002, \"" + no + "\"]"));
    }

    @Test
    void identityCheckAndRoutingByContractNumber() {
        // The identity state moves from not checked to passed only after the server has
        // authenticated the name hash with the matching identity number.
        assertEquals("not checked", Host.call(SERVICE, "getAuthStatus", "[" + ANN + "]"));
        CloudSignServer.authenticate(HRMD5Util.getMD5String("Ann"), "ID-1");
        assertEquals("passed", Host.call(SERVICE, "getAuthStatus", "[" + ANN + "]"));
        // Routing goes by contract number: KDC000009 counts as a cloud-sign contract, while the
        // number of the loaded sign flow does not.
        assertTrue((Boolean) Host.call(SERVICE, "isKDCloudSign", "[\"KDC000009\"]"));
        assertFalse((Boolean) Host.call(SERVICE, "isKDCloudSign", "[\"C-FDD-1\"]"));
        // the provider route: the org has no law entity, so the e-sign service answers false
        assertFalse((Boolean) Host.call(SERVICE, "cancel", "[100001, \"C-FDD-1\"]"));
    }
}
