/*
 * Exercises the e-sign services that ServiceRouter hands out for a provider and legal entity,
 * against an FddServer seeded in setUp. The server holds app credentials, corporate corpA under
 * business biz1, three seals, two free-sign grants and a two-document sign task. setUp mirrors
 * this in the database as a provider row, a legal entity, seal types and an enabled application
 * row pointing at the server. Tests cover seal sync and resync, configuration checks, signed-file
 * download, callbacks and the free-sign round trip; setApp edits the stored application so the
 * next router lookup sees the change.
 */
package kd.hr.hrcs.bussiness.service.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import standin.esign.FddServer;

/**
 * The e-sign provider's services as the seal screens and the e-sign micro-service reach them: through
 * the router, against the provider stand-in.
 */
class FddESignTest {

    private FddServer server;
    /**
     * Primary keys of the provider, legal entity and application rows; every router lookup here
     * uses spId and corpId.
     */
    private long spId;
    private long corpId;
    private long appId;

    @BeforeEach
    void setUp() {
        Store.clear();
        // 24 × 3600 × 1000 = 86,400,000 ms, so the grants run 30 days from now.
        long day = 24L * 3600L * 1000L;
        // 9003 is cancelled, and 9002 carries two grants, one for biz1 and one for other. task-1
        // has two documents, matching task-1-1.pdf and task-1-2.pdf below.
        server = FddServer.start(0).addApp("app1", "secret1").addCorp("corpA", "biz1")
            .addSeal("corpA", 9001L, "Official", "official_seal", "enable")
            .addSeal("corpA", 9002L, "Contract", "contract_seal", "enable")
            .addSeal("corpA", 9003L, "HR", "hr_seal", "cancelled")
            .grantFreeSign(9002L, "biz1", System.currentTimeMillis() + 30 * day)
            .grantFreeSign(9002L, "other", System.currentTimeMillis() + 30 * day)
            .addSignTask("task-1", "corpA", 2);
        // The router reads this number; unknownProviderIsRefused renames it to other, and the
        // lookup then fails.
        spId = save("hrcs_esignsp", "number", "fadada");
        corpId = save("hbss_lawentity", "number", "LE01");
        for (String type : Arrays.asList("1010_S", "1020_S", "1030_S")) {
            save("hrcs_esignsealtype", "orinumber", type);
        }
        DynamicObject app = new HRBaseServiceHelper("hrcs_esignapp").generateEmptyDynamicObject();
        app.set("number", "APP01");
        app.set("esignsp", spId);
        app.set("corporate", corpId);
        // The application row points at the server and repeats app1, secret1, corpA and biz1, so
        // check() passes until a test changes one of them.
        app.set("serverurl", server.url());
        app.set("appid", "app1");
        app.set("appsecret", "secret1");
        app.set("thirdcorpid", "corpA");
        app.set("businessid", "biz1");
        app.set("enable", "1");
        // The generated key becomes appId, which synData and the flows' signconfig refer to.
        appId = (Long) ((DynamicObject) new HRBaseServiceHelper("hrcs_esignapp").saveOne(app)).getPkValue();
    }

    @AfterEach
    void tearDown() {
        // Stops the server; setUp starts a new one for each test.
        server.stop();
    }

    private static long save(String entity, String field, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set(field, value);
        return (Long) ((DynamicObject) helper.saveOne(row)).getPkValue();
    }

    @Test
    void sealListIsSynchronisedIntoSealsAndAuthorisations() {
        BaseESignSrvFactory factory = ServiceRouter.getSrvFactory(spId, corpId);
        CorporateSealQuery query = factory.getCorporateSealQuery();
        // The first argument is left null, and the corporate is named by its provider id corpA.
        ResponseData list = query.getSealList(null, "corpA");
        assertTrue(list.isSuccess(), list.getMsg());

        // synData writes the listed seals and their grants into hrcs_esigncoseal and
        // hrcs_esignsealauth, which are checked below.
        assertTrue(query.synData(list, spId, corpId, appId, corpId, "corpA"));

        DynamicObject[] seals = new HRBaseServiceHelper("hrcs_esigncoseal").loadDynamicObjectArray(new QFilter[0]);
        Set<String> sealIds = Arrays.stream(seals).map(s -> s.getString("sealid")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("9001", "9002")), sealIds, "the cancelled seal is not taken");
        assertTrue(Arrays.stream(seals).allMatch(s -> s.getString("sealpic") != null), "pictures are uploaded");
        DynamicObject[] auths = new HRBaseServiceHelper("hrcs_esignsealauth").loadDynamicObjectArray(new QFilter[0]);
        // 9002's grant for the other business is not stored, because the application row names
        // biz1.
        assertEquals(1, auths.length, "only the grant for this application's business counts");
        assertEquals("9002", auths[0].getString("seal.sealid"));
        // Status 1 marks a live grant; the resync test expects 2 once the grant is gone.
        assertEquals("1", auths[0].getString("authstatus"));
    }

    @Test
    void aSecondSyncKeepsOneRecordPerSealAndCancelsWithdrawnGrants() {
        CorporateSealQuery query = ServiceRouter.getSrvFactory(spId, corpId).getCorporateSealQuery();
        query.synData(query.getSealList(null, "corpA"), spId, corpId, appId, corpId, "corpA");
        // Re-adding 9002 with status disable replaces it on the server and, as the assertions
        // show, leaves it without the biz1 grant.
        server.addSeal("corpA", 9002L, "Contract", "contract_seal", "disable");

        query.synData(query.getSealList(null, "corpA"), spId, corpId, appId, corpId, "corpA");

        DynamicObject[] seals = new HRBaseServiceHelper("hrcs_esigncoseal").loadDynamicObjectArray(new QFilter[0]);
        // Still two records, so the resync updates rows by seal id instead of adding new ones.
        assertEquals(2, seals.length);
        DynamicObject contract = Arrays.stream(seals).filter(s -> "9002".equals(s.getString("sealid"))).findFirst().get();
        // A disable status from the provider becomes enable 0 on the stored seal.
        assertEquals("0", contract.getString("enable"));
        DynamicObject auth = new HRBaseServiceHelper("hrcs_esignsealauth").loadDynamicObjectArray(new QFilter[0])[0];
        assertEquals("2", auth.getString("authstatus"), "a grant the provider no longer has is cancelled");
    }

    @Test
    void configurationCheckNamesTheWrongSetting() {
        CorporateSealQuery query = ServiceRouter.getSrvFactory(spId, corpId).getCorporateSealQuery();
        ESignAppInfo info = ESignAppCfgUtil.getESignAppInfo(appId);
        assertTrue(query.check(info).isSuccess());

        // Changed only on the in-memory info, so check() reports it without touching the database.
        info.setServerUrl("not a url");
        assertTrue(query.check(info).getMsg().startsWith("ServerUrl=[not a url]"));

        // This change is saved to the row, hence the new router lookup and the reloaded info
        // below.
        setApp("appsecret", "wrong");
        ResponseData secret = ServiceRouter.getSrvFactory(spId, corpId).getCorporateSealQuery()
            .check(ESignAppCfgUtil.getESignAppInfo(appId));
        assertTrue(secret.getMsg().startsWith("AppSecret=[wrong]"), secret.getMsg());

        // The secret is restored first, so the business id is the only wrong setting.
        setApp("appsecret", "secret1");
        setApp("businessid", "nobiz");
        ResponseData business = ServiceRouter.getSrvFactory(spId, corpId).getCorporateSealQuery()
            .check(ESignAppCfgUtil.getESignAppInfo(appId));
        // Each failure message opens with the setting name and its bad value in brackets.
        assertTrue(business.getMsg().startsWith("businessId=[nobiz]"), business.getMsg());
    }

    @Test
    void unknownCorporateFailsTheSealList() {
        ResponseData list = ServiceRouter.getSrvFactory(spId, corpId).getCorporateSealQuery().getSealList(null, "nobody");
        assertTrue(list.isFail());
        // Only the presence of code 215008 in the message is asserted.
        assertTrue(list.getMsg().contains("215008"), list.getMsg());
    }

    private void setApp(String field, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_esignapp");
        DynamicObject app = helper.loadDynamicObject(appId);
        app.set(field, value);
        helper.updateOne(app);
    }

    @Test
    void signedFilesAreListedOnePerDocument() {
        // The flow's signTaskId ext row ties C-1 to task-1 on the server, and signconfig ties it
        // to the application.
        DynamicObject flow = signFlow("C-1");
        SignReqParam req = new SignReqParam();
        req.setLawEntityId(corpId);
        DynamicObject file = new HRBaseServiceHelper("hrcs_signfile").generateEmptyDynamicObject();
        file.set("number", "C-1");
        // Two file ids for C-1, matching the two documents task-1 has.
        addExt(file, "fileId1", "f1");
        addExt(file, "fileId2", "f2");
        new HRBaseServiceHelper("hrcs_signfile").saveOne(file);

        List<String> urls = ServiceRouter.getSrvFactory(spId, corpId).getDownLoadSignFile().getPrevAndDown(req, "C-1")
            .getSealInfo().getDownloadUrlList();

        // One URL per document, in document order.
        assertEquals(Arrays.asList(server.url() + "/files/task-1-1.pdf", server.url() + "/files/task-1-2.pdf"), urls);
        assertTrue(flow != null);
    }

    @Test
    void downloadFailsWhenTheProviderDoesNotKnowADocument() {
        signFlow("C-2");
        DynamicObject file = new HRBaseServiceHelper("hrcs_signfile").generateEmptyDynamicObject();
        file.set("number", "C-2");
        addExt(file, "fileId1", "f1");
        addExt(file, "fileId2", "f2");
        // A third file id, but task-1 has only two documents, so the download raises
        // KDBizException.
        addExt(file, "fileId3", "f3");
        new HRBaseServiceHelper("hrcs_signfile").saveOne(file);
        SignReqParam req = new SignReqParam();
        req.setLawEntityId(corpId);

        assertThrows(KDBizException.class,
            () -> ServiceRouter.getSrvFactory(spId, corpId).getDownLoadSignFile().getPrevAndDown(req, "C-2"));
    }

    /**
     * Builds and saves a signing flow under the given number with one signing person. It is linked
     * to the application by signconfig and to task-1 by an ext row.
     */
    private DynamicObject signFlow(String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_signflow");
        DynamicObject flow = helper.generateEmptyDynamicObject();
        flow.set("number", number);
        flow.set("signstatus", "signing");
        flow.set("signconfig", appId);
        addExt(flow, "signTaskId", "task-1");
        DynamicObject person = flow.getDynamicObjectCollection("entryentityperson").addNew();
        person.set("personsignstatus", "signing");
        helper.saveOne(flow);
        return flow;
    }

    /**
     * Extension data is stored as key/value rows in the entryentity collection; flows and files
     * both use this shape.
     */
    private static void addExt(DynamicObject dyn, String key, String value) {
        DynamicObject row = dyn.getDynamicObjectCollection("entryentity").addNew();
        row.set("key", key);
        row.set("value", value);
    }

    @Test
    void callbacksUpdateSealsAndSignFlows() {
        CallBackEvent callBack = ServiceRouter.getSrvFactory(spId, corpId).getCallBackEvent();
        long sealPk = save("hrcs_esigncoseal", "number", "new");
        // Stores sealPk under the key built from verifyId 77 and serial S-1, which is how
        // sealVerify finds the seal row.
        CallBackUtil.insert(CallBackUtil.getSealCreateCallBackKey(77L, "S-1"), "verify", sealPk);

        // The event carries the same 77 and S-1, plus sealId 9100, which the seal row then takes.
        String ack = callBack.sealVerify("{\"verifyId\":77,\"createSerialNo\":\"S-1\",\"sealId\":9100}",
            CallBackEventType.SEAL_VERIFY_SUCCESSED);

        assertEquals("{\"msg\":\"success\"}", ack);
        DynamicObject seal = new HRBaseServiceHelper("hrcs_esigncoseal").loadSingle(sealPk);
        assertEquals("9100", seal.getString("sealid"));
        assertEquals("1", seal.getString("thirdauditstatus"));

        signFlow("C-3");
        // actorId person with transReferenceId C-3 marks the flow's person row sign_rejected. The
        // finished event then sets the flow itself to signed.
        callBack.signTaskSignRejected("{\"transReferenceId\":\"C-3\",\"actorId\":\"person\"}");
        DynamicObject flow = new SignFlowService().queryOneByNo("C-3");
        assertEquals("sign_rejected", flow.getDynamicObjectCollection("entryentityperson").get(0).getString("personsignstatus"));
        callBack.signTaskSignFinished("{\"transReferenceId\":\"C-3\"}");
        assertEquals("signed", new SignFlowService().queryOneByNo("C-3").getString("signstatus"));
    }

    @Test
    void unknownProviderIsRefused() {
        DynamicObject sp = new HRBaseServiceHelper("hrcs_esignsp").loadDynamicObject(spId);
        sp.set("number", "other");
        new HRBaseServiceHelper("hrcs_esignsp").updateOne(sp);
        // Only the provider number has changed, so the refusal comes from that number alone.
        assertThrows(KDBizException.class, () -> ServiceRouter.getSrvFactory(spId, corpId));
        assertFalse(CallBackEventType.tranEnum("sign-task-signed") == null);
    }

    @Test
    void freeSignAuthorisationGoesThroughTheProviderAndComesBackByCallback() throws Exception {
        // An authorisation row at status 0; its key is mapped to seal 9001 below so that the
        // callback can find it.
        long authPk = save("hrcs_esignsealauth", "authstatus", "0");
        Set<Object> sealIds = new HashSet<>(Arrays.asList("9001"));
        SealAuthInfo authInfo = new SealAuthInfo("corpA", sealIds);
        authInfo.getSealIdMappingPkId().put("9001", authPk);

        // The response data is the link the user would open.
        ResponseData url = ServiceRouter.getSrvFactory(spId, corpId).getAcrossCorporateAuth().getSealFreeSignUrl(authInfo);
        assertTrue(url.isSuccess(), url.getMsg());

        // the user opens the link and agrees; the provider then sends its callback
        String answer;
        try (java.io.InputStream in = new java.net.URL((String) url.getData()).openStream()) {
            answer = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        // The first bizContents entry is re-serialised and handed to sealAuthorizeFreeSign as the
        // event text.
        String event = com.alibaba.fastjson.JSON.parseObject(answer).getJSONArray("bizContents").getJSONObject(0).toJSONString();
        ServiceRouter.getSrvFactory(spId, corpId).getCallBackEvent().sealAuthorizeFreeSign(event);

        DynamicObject auth = new HRBaseServiceHelper("hrcs_esignsealauth").loadSingle(authPk);
        // Status goes from 0 to 1, and endtime is set later than now.
        assertEquals("1", auth.getString("authstatus"));
        assertTrue(auth.getDate("endtime").after(new java.util.Date()));

        // With an unknown business stored on the application, the same request for a link now
        // fails.
        setApp("businessid", "nobiz");
        assertTrue(ServiceRouter.getSrvFactory(spId, corpId).getAcrossCorporateAuth().getSealFreeSignUrl(authInfo).isFail());
    }
}
