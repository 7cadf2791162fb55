/*
 * Builds the runtime context for one warning scheme and scene, then runs a fixed chain of four
 * actions (data fetch, receivers, permission, message) that share that context and the engine log.
 * The constructor loads the scheme, the scene's join entities, its query fields and calculated
 * fields, and the message settings, so the context is ready before execute is called. For
 * scheduled-task runs, execute takes a distributed lock per scheme and skips the run if another
 * holder has it. For monthly schedules that mix the last-day marker with days 28 to 31, a per-day
 * execution row is kept near month end so the scheme runs at most once a day.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.GetDataAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.IEarlyWarnAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.MessageAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.PermissionAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.ReceiverAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageBuilderHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnRepeatPeriodEnum;
import kd.hr.hrcs.common.constants.earlywarn.WarningConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

/***
 * 预警执行引擎
 * 预警的主入口
 */
@ExcludeFromJacocoGeneratedReport
public class EarlyWarnEngine implements WarningConstants, WarningSceneConstants {

    /**
     * Platform logger used only for unlock failures; run progress goes to the EngineLog instead.
     */
    private static Log logger = LogFactory.getLog(EarlyWarnEngine.class);

    /**
     * Each helper is bound to one entity number and shared by every engine instance.
     */
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_warnscheme");
    private static final HRBaseServiceHelper SCENE_HELPER = new HRBaseServiceHelper("hrcs_warnscene");
    private static final HRBaseServiceHelper WARNMSGCONF_HELPER = new HRBaseServiceHelper("hrcs_warnmsgconf");
    private static final HRBaseServiceHelper MONTH_EVENT_HELPER = new HRBaseServiceHelper("hrcs_warnmonthevent");
    /**
     * Static chain filled once in the static block and shared by all instances; its list order is
     * the order execution runs the actions.
     */
    private static final List<IEarlyWarnAction> actionChains = new ArrayList<>();
    /**
     * Set only by init; construction throws before this is assigned when the scheme cannot be
     * loaded.
     */
    private EarlyWarnContext context;

    private EngineLog log;

    private String operationType;

    /**
     * Localized label passed as the first argument of every engine log record.
     */
    private String getActionTag(){
        return ResManager.loadKDString("预警执行引擎", "EarlyWarnEngine_0", "hrmp-hrcs-warn-business", new Object[0]);
    }

    static{
        // Data is fetched first, so receiver, permission and message actions can work on the rows
        // it leaves in the shared context.
        actionChains.add(new GetDataAction());
        actionChains.add(new ReceiverAction());
        actionChains.add(new PermissionAction());
        actionChains.add(new MessageAction());
    }

    /***
     * 预警执行引擎初始化方法，
     * 这个方法会初始化加载场景、方案和消息的配置
     * @param warnSchemeId 预警方案id
     * @param warnSceneId 预警场景id
     * @param log 日志对象
     * @param operationType 消息发送类型
     */
    public EarlyWarnEngine(String warnSchemeId, String warnSceneId, EngineLog log, String operationType){
        // The log must be assigned before init runs, because init writes to it on its first step.
        this.log = log;
        this.operationType = operationType;
        init(warnSchemeId, warnSceneId);
    }

    /***
     * 执行器初始化
     * @param warnSchemeId 预警方案id
     * @param warnSceneId 预警场景id
     */
    private void init(String warnSchemeId, String warnSceneId){

        // Records the start of context building before any loading that may throw.
        log.logRecord(getActionTag(), ResManager.loadKDString("上下文初始化...", "EarlyWarnEngine_1", "hrmp-hrcs-warn-business", new Object[0]));

        //方案
        DynamicObject warnScheme = SCHEME_HELPER.loadSingle(warnSchemeId);
        // A missing scheme aborts construction with a KDException, so no engine exists without a
        // scheme.
        if(null == warnScheme){
            throw new KDException(
                    new ErrorCode("engine_init",
                    ResManager.loadKDString("监控方案获取失败", "EarlyWarnEngine_2", "hrmp-hrcs-warn-business", new Object[0])),
                    new Object[]{ResManager.loadKDString("监控方案获取失败...", "EarlyWarnEngine_3", "hrmp-hrcs-warn-business", new Object[0])});
        }

        //场景
        DynamicObject warnScene = SCENE_HELPER.loadSingle(warnSceneId);
        WarningSceneService sceneService = WarningSceneService.getInstance();
        //1.1 关联实体
        List<WarnJoinEntityBo> joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(warnScene);
        //1.2 查询字段
        List<WarnQueryFieldBo> queryFields = sceneService.queryAllQueryFieldsAndAssemble(warnScene);

        //查询计算字段
        List<WarnCalFieldBo> allCalFields = WarnCalcFieldService.getInstance().loadAllSceneFieldCalFieldsForBo(warnScene);
        // Calculated fields are appended as query fields whose alias, path and number all equal
        // the field number, with an empty entity number; e.g. a calculated field numbered abc
        // becomes a query field abc/abc/abc with entity number "".
        queryFields.addAll(allCalFields.stream().map(data -> {
            WarnQueryFieldBo warnQueryFieldBo =  new WarnQueryFieldBo();
            warnQueryFieldBo.setFieldAlias(data.getFieldNumber());
            warnQueryFieldBo.setFieldPath(data.getFieldNumber());
            warnQueryFieldBo.setFieldNumber(data.getFieldNumber());
            warnQueryFieldBo.setValueType(data.getValueType());
            warnQueryFieldBo.setEntityNumber("");
            return warnQueryFieldBo;
        }).collect(Collectors.toList()));


        // Join entities and query fields, calculated ones included, are converted to the common
        // business objects before the context is created.
        context = new EarlyWarnContext(warnScheme, warnScene, log.getEarlyWarnLogId(),
                transferJoinEntityBos(joinEntities), transferQueryFieldBos(queryFields));

        // The original calculated-field objects are kept as well, beside their query-field copies.
        context.setCalFieldList(allCalFields);
        //构建消息配置
        QFilter[] qFilters = new QFilter[1];
        // Selects the message settings whose sourceid is this scheme's id.
        qFilters[0] = new QFilter("sourceid", "=", warnScheme.getLong("id"));
        DynamicObject[] warnMsgConfArr = WARNMSGCONF_HELPER.loadDynamicObjectArray(qFilters);
        Map<String, List<DynamicObject>> schemeTableConfigMap = getTableConfig(warnScheme.getLong("id"));
        // The message content configs are built from the per-channel table settings together with
        // the message settings loaded above.
        List<MessageContentConfigBo> msgContentConfigList = MessageBuilderHelper.getInstance().buildMsgConf(schemeTableConfigMap, warnMsgConfArr);
        context.setMsgContentConfigList(msgContentConfigList);

        log.logRecord(getActionTag(), ResManager.loadKDString("上下文初始化成功...", "EarlyWarnEngine_6", "hrmp-hrcs-warn-business", new Object[0]));
    }

    /**
     * Groups the scheme's message table settings by channel; e.g. rows with channels A, B, A give
     * {A: [row1, row3], B: [row2]}. With a null or empty query result the map is empty.
     */
    private Map<String, List<DynamicObject>> getTableConfig(Long sourceId){
        Map<String, List<DynamicObject>> tableConfigMap = new HashMap<>(16);

        //消息表格配置集合，按渠道分组
        final DynamicObject[] warnMsgTableArr = WarnSchemeService.queryMsgTableCollection(sourceId, "hrcs_warnscheme", null);
        if (warnMsgTableArr != null && warnMsgTableArr.length > 0) {
            for (final DynamicObject tableConfig : warnMsgTableArr) {
                // Creates a channel's list on its first row, so later rows of the same channel
                // append to it.
                if(!tableConfigMap.containsKey(tableConfig.getString("channel"))){
                    tableConfigMap.put(tableConfig.getString("channel"), new ArrayList<>(10));
                }
                tableConfigMap.get(tableConfig.getString("channel")).add(tableConfig);
            }
        }
        return tableConfigMap;
    }

    /***
     * 引擎执行
     */
    public void execute() {
        // Without a scheme, or with an id that is null or zero, the run is logged as failed and no
        // action runs.
        DynamicObject dyScheme = context.getWarnScheme();
        if(dyScheme == null){
            log.logRecord(getActionTag(), ResManager.loadKDString("引擎执行失败，获取预警方案为空...", "EarlyWarnEngine_9", "hrmp-hrcs-warn-business", new Object[0]));
            return;
        }
        Long schemeId = dyScheme.getLong("id");
        if(schemeId == null || schemeId == 0){
            log.logRecord(getActionTag(), ResManager.loadKDString("引擎执行失败，获取预警方案为空...", "EarlyWarnEngine_9", "hrmp-hrcs-warn-business", new Object[0]));
            return;
        }
        //非定期任务执行，不用控制并发
        if(!WarnScheduleOperationType.Task.toString().equals(operationType)) {
            executeAction();
            return;
        }
        // The key includes the scheme id, so different schemes can run at the same time while runs
        // of one scheme are serialized.
        String lockKey = "hr_warn_job_execute_lock_" + schemeId;
        DLock lock = DLock.create(lockKey);
        boolean isLocked = false;
        try {
            // tryLock does not wait; if the lock is held elsewhere the run ends quietly, and the
            // finally block still runs.
            isLocked = lock.tryLock();
            if (!isLocked) {
                return;
            }
            //抢到锁
            executeAction(dyScheme, true, lock);
        }finally {
            // Unlock errors are caught and only logged, so a failure there does not replace an
            // exception thrown by the actions.
            try {
                if (lock != null) {
                    lock.unlock();
                }
            } catch (Exception e) {
                logger.error("lock.unlock()_occur_exception: {}", CommonUtil.getStackTrace(e));
            }
        }
    }

    /**
     * Passes the same context and log to each action in chain order; no exception is caught here,
     * so one thrown by an action stops the remaining actions and the completion record.
     */
    private void executeAction(){
        log.logRecord(getActionTag(), ResManager.loadKDString("引擎开始执行...", "EarlyWarnEngine_7", "hrmp-hrcs-warn-business", new Object[0]));
        for(IEarlyWarnAction action : actionChains){
            action.execute(context, log);
        }
        log.logRecord(getActionTag(), ResManager.loadKDString("引擎执行完成...", "EarlyWarnEngine_8", "hrmp-hrcs-warn-business", new Object[0]));
    }

    /***
     * 执行方案
     * @param dyScheme 监控方案
     * @param isLocked 是否上锁
     * @param lock 锁对象
     */
    private void executeAction(DynamicObject dyScheme, boolean isLocked, DLock lock) {
        // The only caller passes true after a successful tryLock.
        if (!isLocked) {
            return;
        }
        // In the month-end case the lock stays held across the check, the run and the day record,
        // so two runs of the same scheme cannot both see the day as not yet executed.
        if (needLockData(dyScheme)) {
            Long schemeId = dyScheme.getLong("id");
            if (isExecutedToday(schemeId)) {
                log.logRecord(getActionTag(), ResManager.loadKDString("该执行计划当天已执行，无需再次执行...",
                        "EarlyWarnEngine_10", "hrmp-hrcs-warn-business", new Object[0]));
                return;
            }

            // The day record is saved only after the chain returns; if an action throws, no record
            // is written and a later run on the same day can try again.
            executeAction();
            saveMonthEvent(schemeId);
            // Old rows are purged only after today's row is saved.
            deleteMonthEventPreMonthData();
            return;
        }
        // In every other case the lock is released before the chain runs, so a long run does not
        // block this scheme's lock; the caller's finally then calls unlock again, and any error
        // from that is logged.
        try {
            if (lock != null) {
                lock.unlock();
            }
        } catch (Exception e) {
            logger.error("lock.unlock()_occur_exception: {}", CommonUtil.getStackTrace(e));
        }
        executeAction();
    }

    /***
     * 是否当天已经执行过了
     * @param schemeId 监控方案id
     * @return 是否当天已经执行
     */
    private boolean isExecutedToday(Long schemeId){
        // A null or zero id counts as not executed.
        if(schemeId == null || schemeId == 0){
            return false;
        }
        // Today is taken in the system time zone and must equal the stored executedate exactly.
        Date today = HRDateTimeUtils.getSysTimeZoneToday();
        DynamicObject dynamicObject = MONTH_EVENT_HELPER.queryOne("executed",
                new QFilter[]{new QFilter("schemeid", "=", schemeId),
                        new QFilter("executedate", "=", today)});
        if(dynamicObject == null){
            return false;
        }
        // A row whose executed flag is null counts as not executed.
        Boolean isExecutedToday = dynamicObject.getBoolean("executed");
        return isExecutedToday == null ? false : isExecutedToday;
    }

    /***
     * 保存执行记录
     * @param schemeId 监控方案Id
     */
    private void saveMonthEvent(Long schemeId){
        if(schemeId == null || schemeId == 0){
            return;
        }
        Date today = HRDateTimeUtils.getSysTimeZoneToday();
        // A new row is written for each run that reaches this point.
        DynamicObject dynamicObject = MONTH_EVENT_HELPER.generateEmptyDynamicObject();
        dynamicObject.set("schemeid", schemeId);
        dynamicObject.set("executedate", today);
        dynamicObject.set("executed", Boolean.TRUE);
        MONTH_EVENT_HELPER.saveOne(dynamicObject);
    }

    /***
     * 删除上一个月的执行记录
     */
    private void deleteMonthEventPreMonthData() {
        // The cutoff is the first day of the current month, and every row with an executedate on
        // or before it is deleted.
        Calendar calendar = Calendar.getInstance();
        // 设置为1号,当前日期既为本月第一天
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.setTimeZone(KDDateUtils.getSysTimeZone());
        Date date = calendar.getTime();
        MONTH_EVENT_HELPER.deleteByFilter(new QFilter[]{new QFilter("executedate", "<=", date)});
    }

    /***
     * 是否需要锁住数据
     * @param dyScheme 监控方案
     * @return 是否需要锁住数据
     */
    private boolean needLockData(DynamicObject dyScheme) {
        // Only the by-months repeat period can return true.
        String repeatPeriod = dyScheme.getString("repeatperiod");
        if (WarnRepeatPeriodEnum.ByMonths.getPeriod().equals(repeatPeriod)) {
            String monthDays = dyScheme.getString("monthday");
            if (StringUtils.isEmpty(monthDays)) {
                return false;
            }
            // monthday is a comma list; empty items are dropped and duplicates merge in the set,
            // e.g. "L,,30,30" gives {L, 30}.
            String[] stringsMonthDays = monthDays.split(",");
            if (stringsMonthDays == null || stringsMonthDays.length == 0) {
                return false;
            }
            Set<String> setMonthDays = Arrays.stream(stringsMonthDays).filter(monthDay -> StringUtils.isNotEmpty(monthDay)).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(setMonthDays)) {
                return false;
            }
            // Needs the last-day marker L plus at least one other day, and one of those days must
            // be 28, 29, 30 or 31.
            if (setMonthDays.contains("L") && setMonthDays.size() > 1) {
                if (setMonthDays.contains("28")|| setMonthDays.contains("29") || setMonthDays.contains("30")
                        || setMonthDays.contains("31")) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(KDDateUtils.getSysTimeZone());
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    // Within that window, e.g. with monthday "L,30", a run on day 30 returns true
                    // and a run on day 15 returns false.
                    if (day == 27 || day == 28 || day == 29 || day == 30 || day == 31 || day == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /***
     * 转换为通用关联实体对象集合
     * @param joinEntityBos 关联实体对象集合
     * @return 通用关联实体对象集合
     */
    public static List<JoinEntityCommonBo> transferJoinEntityBos(List<WarnJoinEntityBo> joinEntityBos){
        // Converts by serializing to JSON and parsing the result into the common type, so
        // properties carry over where their JSON names match.
        return JSON.parseArray(SerializationUtils.toJsonString(joinEntityBos), JoinEntityCommonBo.class);
    }

    /***
     * 转换为通用查询字段对象集合
     * @param queryFieldBos 查询字段对象集合
     * @return 通用查询字段对象集合
     */
    public static List<QueryFieldCommonBo> transferQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos){
        // Uses the same JSON round trip as the join entity conversion, here for query fields.
        return JSON.parseArray(SerializationUtils.toJsonString(queryFieldBos), QueryFieldCommonBo.class);
    }
}
