/*
 * Calls HRCSESignService by name through Host.call, with its arguments as a JSON array, against a
 * local FddServer started for each test. Law entity 7101 (org 100001) has an enabled e-sign app
 * 7201 that points at server.url(), with the app id, corp and business id the server was given.
 * Law entity 7102 (org 100002) has no app. 7101 has enabled seals of types 1020 and 1060, and
 * templates 7401 and 7402 differ only in corporateseal. The sign flow and sign file rows link
 * contract C-1 to the server's sign task and to two file ids.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import standin.esign.FddServer;

/**
 * The e-sign service, called by name: a financial org signs under its law entity, through that
 * entity's online e-sign application (here at the provider's server stand-in).
 */
class HRCSESignServiceTest {

    private static final String SERVICE = "HRCSESignService";

    private FddServer server;

    @BeforeEach
    void data() {
        // start(0) lets the system choose a free port; server.url() then carries that port into
        // the app row loaded below.
        server = FddServer.start(0).addApp("app1", "secret1").addCorp("corpA", "biz1").addSignTask("task-1", "corpA", 2);
        Host.reset();
        Host.load("{\"hrcs_esignsp\": [{\"id\": 7001, \"number\": \"fadada\"}],"
            + " \"hbss_lawentity\": [{\"id\": 7101, \"number\": \"LE01\", \"enable\": \"1\", \"org\": 100001},"
            + "   {\"id\": 7102, \"number\": \"LE02\", \"enable\": \"1\", \"org\": 100002}],"
            + " \"hrcs_esignapp\": [{\"id\": 7201, \"number\": \"APP01\", \"esignsp\": 7001, \"corporate\": 7101, \"serverurl\": \"" + server.url() + "\","
            + "   \"appid\": \"app1\", \"appsecret\": \"secret1\", \"thirdcorpid\": \"corpA\", \"businessid\": \"biz1\", \"enable\": \"1\"}],"
            + " \"hrcs_esignsealtype\": [{\"id\": 1020, \"orinumber\": \"1020_S\"}, {\"id\": 1060, \"orinumber\": \"1060_S\"}],"
            + " \"hrcs_esigncoseal\": [{\"id\": 7301, \"esignsp\": 7001, \"corporate\": 7101, \"sealtype\": 1020, \"sealid\": \"9002\", \"enable\": \"1\"},"
            + "   {\"id\": 7302, \"esignsp\": 7001, \"corporate\": 7101, \"sealtype\": 1060, \"sealid\": \"9004\", \"enable\": \"1\"}],"
            + " \"hlcm_contracttemplate\": [{\"id\": 7401, \"sealtypeid\": 1020, \"corporateseal\": true},"
            + "   {\"id\": 7402, \"sealtypeid\": 1020, \"corporateseal\": false}],"
            + " \"hrcs_signflow\": [{\"id\": 7501, \"number\": \"C-1\", \"signconfig\": 7201, \"entryentity\": [{\"key\": \"signTaskId\", \"value\": \"task-1\"}]}],"
            + " \"hrcs_signfile\": [{\"id\": 7601, \"number\": \"C-1\", \"entryentity\": [{\"key\": \"fileId1\", \"value\": \"f1\"}, {\"key\": \"fileId2\", \"value\": \"f2\"}]}]}");
    }

    @AfterEach
    void stop() {
        // The server is stopped after every test so its port is released.
        server.stop();
    }

    @Test
    void aSignedContractsDocumentsComeFromItsProvider() {
        // The contract is looked up by org 100001 and number C-1, and the two download URLs match
        // the two file entries of C-1. Org 999 has no law entity and gives null.
        SignRespParam resp = (SignRespParam) Host.call(SERVICE, "getPrevAndDown", "[100001, \"C-1\"]");
        assertEquals("C-1", resp.getContractNo());
        assertEquals(2, resp.getSealInfo().getDownloadUrlList().size());
        assertNull(Host.call(SERVICE, "getPrevAndDown", "[999, \"C-1\"]"));
    }

    @Test
    void aCompanySignsOnlyWithAnOnlineAppAndItsSeals() {
        // True only for an org whose law entity has an enabled app: 100002 has a law entity but no
        // app, and 999 has neither.
        assertTrue((Boolean) Host.call(SERVICE, "contSubjectExists", "[100001]"));
        assertFalse((Boolean) Host.call(SERVICE, "contSubjectExists", "[100002]"));
        assertFalse((Boolean) Host.call(SERVICE, "contSubjectExists", "[999]"));
        // Template 7401 wants a corporate seal of type 1020 and gets true; 7402 does not and gets
        // false. Disabling seal 7302, of type 1060, then turns 7401's answer to false as well.
        assertTrue((Boolean) Host.call(SERVICE, "isUploadSignatureNew", "[{\"lawEntityId\": 7101, \"templateId\": 7401}]"));
        assertFalse((Boolean) Host.call(SERVICE, "isUploadSignatureNew", "[{\"lawEntityId\": 7101, \"templateId\": 7402}]"));
        Host.load("{\"hrcs_esigncoseal\": [{\"id\": 7302, \"esignsp\": 7001, \"corporate\": 7101, \"sealtype\": 1060, \"sealid\": \"9004\", \"enable\": \"0\"}]}");
        assertFalse((Boolean) Host.call(SERVICE, "isUploadSignatureNew", "[{\"lawEntityId\": 7101, \"templateId\": 7401}]"));
    }

    @Test
    void aRequestWithoutSignerDetailsIsStillAnswered() {
        // authStatus answers with only the org and law entity given and no signer details.
        assertTrue((Boolean) Host.call(SERVICE, "authStatus", "[{\"fiorg\": 100001, \"lawEntityId\": 7101}]"));
        // the company's own request: the query reaches the provider, which offers no status query
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.call(SERVICE, "signStatus", "[{\"lawEntityId\": 7101, \"corpSign\": true}, \"C-1\"]"));
        assertTrue(refused.getMessage().contains("sign status"));
    }

    @Test
    void servicesTheProviderLacksAreRefused() {
        // Org 100001's cancel reaches the provider and is refused with an exception, while org
        // 999, with no app, gets false.
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "cancel", "[100001, \"C-1\"]"));
        assertFalse((Boolean) Host.call(SERVICE, "cancel", "[999, \"C-1\"]"));
    }
}
