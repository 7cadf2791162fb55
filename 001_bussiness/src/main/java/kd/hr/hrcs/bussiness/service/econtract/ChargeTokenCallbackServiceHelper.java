/*
 * Obtains and caches an access token for the charge service, using two one-thread pools and the
 * class monitor for coordination. A callback calls saveToken, which checks the account and expiry,
 * caches the token under a long key for its full remaining life and a short key for at most 600
 * seconds, then wakes waiting threads. getToken returns the short-key token when cached; otherwise
 * it submits invokeRemoteToGetToken, which asks the remote service for a token, and
 * getTokenWhenReady waits for the cache to fill. When no token appears, handleTokenException may
 * send an alarm SMS, flagged per enterprise until the end of the hour, and saves a failure log
 * row.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChargeTokenCallbackServiceHelper {
	private static final Log LOGGER = LogFactory.getLog(ChargeTokenCallbackServiceHelper.class);
	private static final HRAppCacheImpl APP_CACHE = (HRAppCacheImpl) HRAppCache.get("hrcs");
	private static final HRBaseServiceHelper TOKEN_EXCEPTION_LOG_HELPER = new HRBaseServiceHelper("hrcs_tokenexceptionlog");
	/**
	 * Each pool has one thread, so remote token requests, and likewise waiter and exception tasks,
	 * run one at a time in submission order.
	 */
	private static ThreadPool tokenInvokerThreadPool = ThreadPools.newFixedThreadPool("TokenInvoker",1);
	private static ThreadPool tokenHandlerThreadPool = ThreadPools.newFixedThreadPool("TokenHandler",1);
	private static final String HRCS_CHARGE_TOKEN = "hrcs_chargeToken";
	private static final String HRCS_LONG_CHARGE_TOKEN = "hrcs_long_chargeToken";
	private static final String ALARM_MESSAGE_PREFIX = "hrcs_alarm_message_";
	private static final String HRCS_ALARM_MESSAGE = "S";
	private static final String HRCS_TOKEN_ALARM_MESSAGE = "hrcs_token_alarm_message";
	/**
	 * Connection timeout comes from the httpclient.connectionTimeout system property with 3000 ms
	 * default; the read timeout is a fixed 65000 ms.
	 */
	private static int DEFAULT_CONNECTIONTIMEOUT = Integer
			.getInteger("httpclient.connectionTimeout", 3000);
	private static int DEFAULT_READTIMEOUT = 65000;

	/**
	 * Returns null on success and a localized error message on any rejected input; callers treat a
	 * non-null result as failure.
	 */
	public static String saveToken(Map<String, Object> data) {
		String accountId = (String) data.get("accountId");
		// A missing accountId makes equals false, so the call is rejected as another data center.
		if(!RequestContext.get().getAccountId().equals(accountId)) {
			return ResManager.loadKDString("非当前数据中心","ChargeTokenCallbackServiceHelper_3", "hrmp-hrcs-business", new Object[0]);
		}
		String accessToken = (String) data.get("access_token");
		if(!HRStringUtils.isEmpty(accessToken) && !accessToken.equals("null") ) {
			// String.valueOf turns a missing stop_time into the text "null", which is why that
			// text is checked along with empty.
			String stopTimeStr  = String.valueOf(data.get("stop_time"));
			if(HRStringUtils.isEmpty(stopTimeStr) || stopTimeStr.equals("null")) {
				LOGGER.info(MessageFormat.format("ShrGetTokenServiceHelper Time is {0}",stopTimeStr));
				return ResManager.loadKDString("token过期时间不能为空","ChargeTokenCallbackServiceHelper_4", "hrmp-hrcs-business", new Object[0]);
			}
			Date now = new Date();
			Date stopTime;
			try {
				stopTime = HRDateTimeUtils.parseDate(stopTimeStr);
			} catch (ParseException e) {
				LOGGER.error(MessageFormat.format("ShrGetTokenServiceHelper Time parse is fail, {0}",e.getMessage()),e);
				return ResManager.loadKDString("到期时间解析失败，时间格式错误","ChargeTokenCallbackServiceHelper_1", "hrmp-hrcs-business", new Object[0]);
			}
			if(stopTime.compareTo(now) <= 0) {
				LOGGER.info(MessageFormat.format("ShrGetTokenServiceHelper stopTime is bad, stop_time is {0}",data.get("stop_time")));
				return ResManager.loadKDString("Token已过期","ChargeTokenCallbackServiceHelper_2", "hrmp-hrcs-business", new Object[0]);
			}
			// E.g. a stop time one hour ahead gives 3600: the long key lives 3600 s and the short
			// key is capped at 600 s. toIntExact throws if the difference exceeds the int range.
			int dateDiff =  Math.toIntExact(HRDateTimeUtils.dateDiff("s", now, stopTime));
			APP_CACHE.put(HRCS_LONG_CHARGE_TOKEN, accessToken, dateDiff);
			if(dateDiff > 600) {
				dateDiff = 600;
			}
			APP_CACHE.put(HRCS_CHARGE_TOKEN, accessToken, dateDiff);
			// notifyAll needs the monitor held; it wakes getTokenWhenReady waiters so they re-read
			// the short key before their 100 ms wait ends.
			synchronized (ChargeTokenCallbackServiceHelper.class) {
				ChargeTokenCallbackServiceHelper.class.notifyAll();
			}
			return null;
		}
		LOGGER.info(MessageFormat.format("ShrGetTokenServiceHelper accessToken is {0}",accessToken));
		return ResManager.loadKDString("token信息不能为空","ChargeTokenCallbackServiceHelper_0", "hrmp-hrcs-business", new Object[0]);
	}
	
	/**
	 * Used when getToken has already returned the long-key token: it waits in the background for
	 * the refresh and logs a failure only if none arrives.
	 */
	private static class TokenWaiter implements Runnable {
		private Future<Integer> futureResult;
		private DynamicObject dynamicObject;
		Date sendTokenTime;
		public TokenWaiter(Future<Integer> futureResult, DynamicObject dynamicObject, Date sendTokenTime) {
			this.futureResult = futureResult;
			this.dynamicObject = dynamicObject;
			this.sendTokenTime = sendTokenTime;

		}

		public void run() {
			String token = getTokenWhenReady(futureResult);
			Date receiveTokenTime = new Date();
			if (HRStringUtils.isEmpty(token) || "null".equals(token)) {
				handleTokenException(dynamicObject, sendTokenTime, receiveTokenTime);
			}
		}
	}
	
	/**
	 * Returns null for a null registration; otherwise a cached token, a freshly delivered token,
	 * or null or empty when both cache keys are empty and the refresh fails.
	 */
	public static String getToken(DynamicObject dynamicObject) {
		if(dynamicObject == null) {
			return null;
		}
		String oldToken = (String)APP_CACHE.get(HRCS_CHARGE_TOKEN,String.class);
		if(!HRStringUtils.isEmpty(oldToken) && !"null".equals(oldToken)) {
			return oldToken;
		}
		//多线程调用
		Future<Integer> futureResult = tokenInvokerThreadPool.submit(() -> invokeRemoteToGetToken(), RequestContext.get());
		Date sendTokenTime = new Date();
		oldToken = (String)APP_CACHE.get(HRCS_LONG_CHARGE_TOKEN,String.class);
		// Only when the long key is also empty does the caller block; otherwise the older token is
		// returned at once and the wait moves to the handler pool.
		if(HRStringUtils.isEmpty(oldToken) || "null".equals(oldToken)) {
			oldToken = getTokenWhenReady(futureResult);
			LOGGER.info("oldToken==null?{} ", oldToken == null);
			Date receiveTokenTime = new Date();
			if(HRStringUtils.isEmpty(oldToken) || "null".equals(oldToken)) {
				TokenExceptionHandler tokenExceptionHandler = new TokenExceptionHandler(dynamicObject, sendTokenTime, receiveTokenTime);
				// Alarm and logging run on the handler pool so the caller returns without waiting
				// for the SMS and save.
				tokenHandlerThreadPool.execute(tokenExceptionHandler, RequestContext.get());
			}
		}
		else {
			TokenWaiter tokenWaiter = new TokenWaiter(futureResult, dynamicObject, sendTokenTime);
			tokenHandlerThreadPool.execute(tokenWaiter, RequestContext.get());
		}
		return oldToken;
	}
	
	private static class TokenExceptionHandler implements Runnable {
		private DynamicObject dynamicObject;
		private Date sendTokenTime;
		private Date receiveTokenTime;

		public TokenExceptionHandler(DynamicObject dynamicObject, Date sendTokenTime, Date receiveTokenTime) {
			this.dynamicObject = dynamicObject;
			this.sendTokenTime = sendTokenTime;
			this.receiveTokenTime = receiveTokenTime;
		}

		public void run() {
			handleTokenException(dynamicObject, sendTokenTime, receiveTokenTime);
		}
	}

	private static String getTokenWhenReady(Future<Integer> futureResult) {
		int code = 0;
		try {
			// Waits at most 5 s for the remote call's code; on any exception code keeps its
			// initial 0, so the cache wait below still runs.
			code = futureResult.get(5, TimeUnit.SECONDS);
		} catch (Exception ex) {
			LOGGER.error("tokenWaitObject is interrupted");
		}
		LOGGER.info("getTokenWhenReady code=" + code);
		// A non-zero code means the remote request failed or no registration existed, so no wait
		// is attempted.
		if(code != 0) {
			return null;
		}
		String oldToken = null;
		// The counter counts 100 ms waits, not seconds: up to 101 waits, about 10 s, unless
		// saveToken notifies sooner.
		int timeoutSecond = 100;
		int currSecond = 0;
		synchronized(ChargeTokenCallbackServiceHelper.class) {
			while(currSecond <= timeoutSecond) {
				oldToken = (String)APP_CACHE.get(HRCS_CHARGE_TOKEN,String.class);
				if(HRStringUtils.isNotEmpty(oldToken)) {
					break;
				}
				try {
					ChargeTokenCallbackServiceHelper.class.wait(100);
					currSecond++;
				} catch (InterruptedException e) {
					LOGGER.error("tokenWaitObject is interrupted");
				}
			}
		}
		return oldToken;
	}
	
	private static void handleTokenException(DynamicObject dynamicObject, Date sendTokenTime, Date receiveTokenTime) {
		LOGGER.info("handleTokenException in.");
		String enterpriseId = dynamicObject.getString("serviceid");
		// The alarm flag is kept per enterprise, keyed by the registration's serviceid.
		String cacheKey = ALARM_MESSAGE_PREFIX + enterpriseId;
		String alarmMessage = (String)APP_CACHE.get(cacheKey, String.class);
		Date now = null;
		if (!HRCS_ALARM_MESSAGE.equals(alarmMessage)) {
			LOGGER.info("handleTokenException send sms.");
			ChargeMessageServiceHelper.sendSms(HRCS_TOKEN_ALARM_MESSAGE, dynamicObject, null);
			now = new Date();
			java.time.LocalTime localTime = java.time.LocalTime.now();
			// TTL runs to hh:59:59 plus one second, e.g. at 14:20:00 it is 2399 + 1 = 2400 s, so
			// repeat alarms are suppressed until 15:00.
			APP_CACHE.put(cacheKey, HRCS_ALARM_MESSAGE,
					(int) java.time.Duration.between(localTime, java.time.LocalTime.of(localTime.getHour(), 59, 59)).getSeconds() + 1);
		}
		String linkUser = dynamicObject.getString("linkuser.name");
		DynamicObject tokenInfo = TOKEN_EXCEPTION_LOG_HELPER.generateEmptyDynamicObject();
		tokenInfo.set("id", DB.genLongId("hrcs_tokenexceptionlog"));
		tokenInfo.set("enterpriseid", enterpriseId);
		tokenInfo.set("sendtokentime", sendTokenTime);
		tokenInfo.set("receivetokentime", receiveTokenTime);
		tokenInfo.set("operationstatus",ResManager.loadKDString("失败","ChargeTokenCallbackServiceHelper_5", "hrmp-hrcs-business", new Object[0]));
		tokenInfo.set("contactuser", linkUser);
		// sendalarmtime is only filled when this call actually sent the SMS.
		if (now != null) {
			tokenInfo.set("sendalarmtime", now);
		}
		TOKEN_EXCEPTION_LOG_HELPER.saveOne(tokenInfo);
		LOGGER.info("handleTokenException out.");
	}
    
	/**
	 * Reads tenant property kd.hr.hrcs.chargeapi.mock.<key>.enable; only a value parsing as true
	 * enables the mock, and absent or other text leaves it off.
	 */
	private static boolean getTokenMock(String key) {
		boolean isChargeTimeout = false;
        String updatecharge = SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.chargeapi.mock."+key+".enable", RequestContext.get().getTenantId());
        if(HRStringUtils.isNotEmpty(updatecharge)) {
        	isChargeTimeout = Boolean.parseBoolean(updatecharge);
        }
        return isChargeTimeout;
	}
	
	private static Integer invokeRemoteToGetToken() {
		// With the mock on the remote call is skipped and -1 reported, which makes
		// getTokenWhenReady return null.
		if(getTokenMock("getToken")) {
			return -1;
		}
		// Re-checked because a token may have been cached while this task waited in the
		// single-thread queue.
		String oldToken = (String)APP_CACHE.get(HRCS_CHARGE_TOKEN,String.class);
		if (!HRStringUtils.isEmpty(oldToken) && !"null".equals(oldToken)) {
			return 0;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
        // Uses a registration whose userstatus is "1"; without one, -1 is returned.
        DynamicObject dynamicObject = helper.loadDynamicObject(new QFilter("userstatus","=", "1"));
        Integer code = -1;
        if(dynamicObject == null) {
        	return code;
        }
        // The distributed lock, keyed by username, serialises token requests across nodes and is
        // released in finally even on early returns.
        DLock lock = DLock.create("tdcs_getChargeToken", dynamicObject.getString("username"));
        lock.lock();
		try {
			String chargeDomain = EcontractChargeServiceHelper.getChargeDoman();
			// The response only supplies a code; the token itself is read later from the cache
			// that saveToken fills.
			String url = chargeDomain + "/tenant/cloud_auth/get_access_token.do?from=2&";
			url += "redirect_url=" + getRedirectUrl()
					+ "&service_id=" + dynamicObject.getString("serviceid")
					+ "&service_key=" + dynamicObject.getString("servicekey");
			String result;
			try {
				result = HttpClientUtils.get(url, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
			} catch (Exception exception) {
				// The logged url replaces the service_key value with "***".
				LOGGER.error(MessageFormat.format("ChargeRegisterPlugin http get error : {0}", url.replaceAll("service_key=[^&]*", "service_key=***")), exception);
				return code;
			}
			LOGGER.info(MessageFormat.format("ChargeRegisterPlugin http get end, result: {0}", result));
			if(HRStringUtils.isEmpty(result) || result.equals("null")) {
				return code;
			}
			JSONObject params = JSON.parseObject(result);
			code = params.getInteger("code");
			// A missing code field leaves code null, which is returned unchanged; only 0 counts as
			// success.
			if(code == null || !code.equals(0)) {
				return code;
			}
		} finally {
			lock.unlock();
		}
        return code;
	}

	/**
	 * Prefers the client's full context path and falls back to the domain context url, adding a
	 * trailing slash when it lacks one.
	 */
	private static String getRedirectUrl() {
		String redirectUrl = RequestContext.get().getClientFullContextPath();
		if (HRStringUtils.isEmpty(redirectUrl)) {
			String domainUrl = UrlService.getDomainContextUrl();
			if (!domainUrl.endsWith("/")) {
				redirectUrl = RevProxyUtil.addSlash(domainUrl);// 补齐结尾的"/"
			} else {
				redirectUrl = domainUrl;
			}
		}
		return redirectUrl;
	}
}
