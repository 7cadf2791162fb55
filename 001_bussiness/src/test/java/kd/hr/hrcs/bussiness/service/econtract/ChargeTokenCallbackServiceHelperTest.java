/*
 * Drives ChargeTokenCallbackServiceHelper against a BillingServer whose URL is placed in the
 * system property the charge code reads. getToken asks the billing service, and the token arrives
 * when the server calls saveToken; later calls are answered from the HR app cache. A failed
 * request leaves a log row and an alarm message, and saveToken's checks are exercised with
 * hand-built callback maps.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import standin.billing.BillingServer;

/**
 * The billing service's token: asked for by getToken, delivered later to saveToken.
 */
class ChargeTokenCallbackServiceHelperTest {

    private BillingServer billing;
    private DynamicObject register;

    @BeforeEach
    void setUp() {
        Store.clear();
        // Removes both cached tokens and the alarm marker for S1, so each test starts with no
        // token and no recent alarm.
        HRAppCache.get("hrcs").remove("hrcs_chargeToken");
        HRAppCache.get("hrcs").remove("hrcs_long_chargeToken");
        HRAppCache.get("hrcs").remove("hrcs_alarm_message_S1");
        // Service S1 with key K1 on account acct; the register row below and the accountId in
        // data() must match these.
        billing = BillingServer.start(0).addService("S1", "K1", "acct");
        System.setProperty(EcontractChargeServiceHelper.CHARGE_DOMAIN_KEY, billing.url());
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        DynamicObject user = users.generateEmptyDynamicObject();
        // Fixed id 1 so that the register's linkuser can point at it; its name Admin is what the
        // failure log records as contact.
        user.set("id", 1L);
        user.set("name", "Admin");
        users.saveOne(user);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
        register = helper.generateEmptyDynamicObject();
        register.set("username", "hr");
        register.set("serviceid", "S1");
        register.set("servicekey", "K1");
        register.set("userstatus", "1");
        register.set("linkuser", 1L);
        helper.saveOne(register);
        // Reloaded so that getToken receives the stored object with its key.
        register = helper.loadDynamicObject(register.getPkValue());
    }

    @AfterEach
    void tearDown() {
        billing.stop();
    }

    @Test
    void aPaidServiceGetsItsTokenThroughTheCallbackAndKeepsIt() {
        // The server calls saveToken itself when delivering, and that is how the token reaches the
        // cache here.
        billing.setPaid("S1", true).onDeliver(ChargeTokenCallbackServiceHelper::saveToken);

        String token = ChargeTokenCallbackServiceHelper.getToken(register);

        assertNotNull(token);
        assertEquals(token, ChargeTokenCallbackServiceHelper.getToken(register));
        assertEquals(1, billing.requests().size(), "the second call is answered from the cache");
    }

    @Test
    void anUnpaidServiceGetsNoTokenAndTheFailureIsLoggedAndAlarmed() throws InterruptedException {
        // Baseline, because messages may already have been sent before this test.
        int messages = MessageCenterServiceHelper.getSentMessages().size();

        // S1 is not marked paid in this test, so no token comes back.
        assertNull(ChargeTokenCallbackServiceHelper.getToken(register));

        DynamicObject log = null;
        // The log row is polled for because it can appear after getToken returns. The loop tries
        // up to 50 times at 100 ms, about 5 seconds, before giving up.
        for (int i = 0; i < 50 && log == null; i++) {
            Thread.sleep(100);
            log = new HRBaseServiceHelper("hrcs_tokenexceptionlog").queryOne("enterpriseid,contactuser,sendalarmtime",
                new QFilter[0]);
        }
        assertNotNull(log, "the failure is logged");
        assertEquals("S1", log.getString("enterpriseid"));
        assertEquals("Admin", log.getString("contactuser"));
        assertNotNull(log.getDate("sendalarmtime"));
        assertEquals(messages + 1, MessageCenterServiceHelper.getSentMessages().size(), "one alarm per hour");
    }

    @Test
    void saveTokenRefusesWrongOrStaleTokens() {
        // One hour ahead and one minute back, in the yyyy-MM-dd HH:mm:ss form that stop_time uses.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600_000L));
        String earlier = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60_000L));
        // The only wrong field here is accountId, which is other instead of acct.
        assertEquals("非当前数据中心", ChargeTokenCallbackServiceHelper.saveToken(data("other", "t1", later)));
        assertEquals("Token已过期", ChargeTokenCallbackServiceHelper.saveToken(data("acct", "t1", earlier)));
        // The text null counts as an empty token.
        assertEquals("token信息不能为空", ChargeTokenCallbackServiceHelper.saveToken(data("acct", "null", later)));
        // Only the message prefix is compared.
        assertTrue(ChargeTokenCallbackServiceHelper.saveToken(data("acct", "t1", "tomorrow")).startsWith("到期时间解析失败"));
        assertEquals("token过期时间不能为空", ChargeTokenCallbackServiceHelper.saveToken(data("acct", "t1", null)));

        // A null return means the token was accepted and stored.
        assertNull(ChargeTokenCallbackServiceHelper.saveToken(data("acct", "t1", later)));
        // getToken reads the stored token back for the same register.
        assertEquals("t1", ChargeTokenCallbackServiceHelper.getToken(register));
    }

    /**
     * Builds the map shape saveToken reads: accountId, access_token and stop_time.
     */
    private static Map<String, Object> data(String accountId, String token, String stopTime) {
        Map<String, Object> data = new HashMap<>();
        data.put("accountId", accountId);
        data.put("access_token", token);
        data.put("stop_time", stopTime);
        return data;
    }
}
