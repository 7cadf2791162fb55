/*
 * Carries the state of consuming one dynamic permission message. That state covers the message
 * record and identity, the parsed change result, the scene, the assign and cancel data sources
 * with their entities, the resolved persons, the schemes to process, rule parameter lookups, the
 * apply record and a trace id. The class is a plain holder with no logic: each field starts as
 * null (or false) and is filled through setters, so readers must cope with values not yet set.
 * Collections and entities are stored and returned by reference, so steps that share one context
 * see each other's changes.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 功能描述：动态消息权限消费上下文
 */
public class DynaPermConsumeContext {

	/**
	 * 消息记录Id
	 * */
	private Long recordId;

	/**
	 * 消息Id
	 * */
	private Long msgId;

	/**
	 * 消息标识
	 * */
	private String msgNumber;

	/**
	 * 消息名称
	 * */
	private String msgName;

	/**
	 * 消息发布者ID
	 * */
	private Long publisherId;

	/**
	 * 消息订阅方标识
	 * */
	private String subscriberNumber;

	/**
	 * 消息变更解析结果
	 * */
	private ChgInfoResult chgInfoResult;

	/**
	 * 授权方案适用场景
	 * */
	private DynaScene scene;

	/**
	 * 授权方案数据源
	 * */
	private DynaDs assignDs;

	/**
	 * 取消权限方案数据源
	 * */
	private DynaDs cancelDs;

	/**
	 * 授权数据源实体
	 * */
	private DynamicObject assignDyna;

	/**
	 * 取消授权数据源实体
	 * */
	private DynamicObject cancelDyna;

	/**
	 * 数据源人员列表
	 * */
	List<DynaDsPerson> dsPersonList;

	/**
	 * 动态方案及授权查询范围
	 * */
	private List<DynaScheme> schemeList;

	/**
	 * 配置的消息参数值数据源的实体
	 * */
	private DynamicObject billDyna;

	/**
	 * 授权申请单
	 * */
	private ApplyRecord applyRecord;

	/**
	 * 规则参数列表
	 * */
	Map<Long, DynaRuleParam> allRuleParamMap;

	/**
	 * 规则参数实体
	 * */
	Map<Long, DynamicObject> allRuleParamDynaMap;

	/**
	 * 是否判断生效时间
	 * */
	private boolean enableValidateTime;

	/**
	 * Free-form string stored as given; nothing here generates or validates it.
	 */
	private String traceId;

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public String getMsgNumber() {
		return msgNumber;
	}

	public void setMsgNumber(String msgNumber) {
		this.msgNumber = msgNumber;
	}

	public String getMsgName() {
		return msgName;
	}

	public void setMsgName(String msgName) {
		this.msgName = msgName;
	}

	public Long getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(Long publisherId) {
		this.publisherId = publisherId;
	}

	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public DynaScene getScene() {
		return scene;
	}

	public void setScene(DynaScene scene) {
		this.scene = scene;
	}

	public DynaDs getAssignDs() {
		return assignDs;
	}

	public void setAssignDs(DynaDs assignDs) {
		this.assignDs = assignDs;
	}

	public String getSubscriberNumber() {
		return subscriberNumber;
	}

	public void setSubscriberNumber(String subscriberNumber) {
		this.subscriberNumber = subscriberNumber;
	}

	/**
	 * The cancel source is a separate DynaDs from assignDs, so a context may hold one, both or
	 * neither; the isCancelDs flag inside each is set independently of which slot holds it.
	 */
	public DynaDs getCancelDs() {
		return cancelDs;
	}

	public void setCancelDs(DynaDs cancelDs) {
		this.cancelDs = cancelDs;
	}

	public List<DynaScheme> getSchemeList() {
		return schemeList;
	}

	public void setSchemeList(List<DynaScheme> schemeList) {
		this.schemeList = schemeList;
	}

	public DynamicObject getBillDyna() {
		return billDyna;
	}

	public void setBillDyna(DynamicObject billDyna) {
		this.billDyna = billDyna;
	}

	public ApplyRecord getApplyRecord() {
		return applyRecord;
	}

	public void setApplyRecord(ApplyRecord applyRecord) {
		this.applyRecord = applyRecord;
	}

	/**
	 * Defaults to false, so the effective-time check stays off unless a caller sets it.
	 */
	public boolean isEnableValidateTime() {
		return enableValidateTime;
	}

	public void setEnableValidateTime(boolean enableValidateTime) {
		this.enableValidateTime = enableValidateTime;
	}

	public ChgInfoResult getChgInfoResult() {
		return chgInfoResult;
	}

	public void setChgInfoResult(ChgInfoResult chgInfoResult) {
		this.chgInfoResult = chgInfoResult;
	}

	public DynamicObject getAssignDyna() {
		return assignDyna;
	}

	public void setAssignDyna(DynamicObject assignDyna) {
		this.assignDyna = assignDyna;
	}

	public DynamicObject getCancelDyna() {
		return cancelDyna;
	}

	public void setCancelDyna(DynamicObject cancelDyna) {
		this.cancelDyna = cancelDyna;
	}

	/**
	 * Both rule parameter maps are Long-keyed, and nothing here ties their key sets together, so a
	 * key may appear in one map and not in the other.
	 */
	public Map<Long, DynaRuleParam> getAllRuleParamMap() {
		return allRuleParamMap;
	}

	public void setAllRuleParamMap(Map<Long, DynaRuleParam> allRuleParamMap) {
		this.allRuleParamMap = allRuleParamMap;
	}

	public Map<Long, DynamicObject> getAllRuleParamDynaMap() {
		return allRuleParamDynaMap;
	}

	public void setAllRuleParamDynaMap(Map<Long, DynamicObject> allRuleParamDynaMap) {
		this.allRuleParamDynaMap = allRuleParamDynaMap;
	}

	/**
	 * dsPersonList and the two rule parameter maps have package access rather than private, so
	 * classes in this package can reach them without these accessors.
	 */
	public List<DynaDsPerson> getDsPersonList() {
		return dsPersonList;
	}

	public void setDsPersonList(List<DynaDsPerson> dsPersonList) {
		this.dsPersonList = dsPersonList;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
}
