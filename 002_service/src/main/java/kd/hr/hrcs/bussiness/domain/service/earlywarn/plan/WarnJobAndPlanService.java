/*
 * Builds the scheduler job and plans for an early-warning scheme record. createJobAndPlan first
 * deletes the job and plans whose ids are stored on the record. It then creates a job that runs
 * EarlyWarningTask with the scheme and scene ids. Next it creates a plan, or two for a monthly
 * schedule that includes the month-end day L, with a cron expression derived from the repeat
 * period, monitor hour, chosen days and the hour offset between the system zone and the scheme
 * zone. The new ids are written back into the record's jobid and planid fields, and once a
 * schedule is built the day fields of the other periods are cleared; nothing here saves the
 * record.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnRepeatPeriodEnum;

/**
 * 单例，定时任务Job和调度计划Plan的处理
 **/
@ExcludeFromJacocoGeneratedReport
public class WarnJobAndPlanService {

    private static final Log LOGGER = LogFactory.getLog(WarnJobAndPlanService.class);

    private WarnJobAndPlanService() {
    }

    /**
     * This is the lazily created singleton; volatile lets the double-checked locking in
     * getInstance publish a fully built instance.
     */
    private static volatile WarnJobAndPlanService service = null;

    /** jobNumberPrefix定时任务编号前缀 */
    private static final String JOB_NUMBER_PREFIX = "hr_ew_job_";

    /** planNumberPrefix 调度计划编号前缀 */
    private static final String PLAN_NUMBER_PREFIX = "hr_ew_plan_";

    /**
     * App id assigned to every job created here.
     */
    private static final String APP = "hrcs";

    public static WarnJobAndPlanService getInstance() {
        // The first check avoids locking once the instance exists; the second, under the lock,
        // stops two threads from each creating one.
        if (service == null) {
            synchronized (WarnJobAndPlanService.class) {
                if (service == null) {
                    service = new WarnJobAndPlanService();
                }
            }
        }
        return service;
    }

    /**
     * Localized prefix put before the job and plan names.
     */
    protected String getNamePreFix() {
        return ResManager.loadKDString("HR预警", "WarnJobAndPlanService_1", "hrmp-hrcs-business", new Object[0]);
    }

    protected String getTaskClassName() {
        // Class name the scheduler runs when the job fires.
        return EarlyWarningTask.class.getName();
    }

    /**
     * 预警方案保存动作，附带需要产生的任务
     *
     * @param dynamicObject
     */
    public void createJobAndPlan(DynamicObject dynamicObject) {
        try {
            // Old plans and the old job are removed first, so a resaved scheme does not also keep
            // its previous schedule.
            removeOldJobAndPlan(dynamicObject);

            // task
            String jobId = createJob(dynamicObject);
            // The plan is created after the job because it is bound to the id that the job
            // creation returns.
            createPlan(dynamicObject, jobId);
        } catch (Exception exp) {
            // Any failure, including one that happens after the old entries were already deleted,
            // is logged and rethrown as a business exception that carries only the message.
            LOGGER.error("createJobAndPlan error: {}", exp.getMessage());
            LOGGER.error(exp);
            throw new KDBizException(exp.getMessage());
        }
    }

    /**
     * 删除旧的任务ID
     *
     * @param dynamicObject
     */
    private void removeOldJobAndPlan(DynamicObject dynamicObject) {
        ScheduleServiceHelper scheduleServiceHelper = new ScheduleServiceHelper();
        // 删除旧planID
        String oldPlanId = dynamicObject.getString("planid");
        if (StringUtils.isNotEmpty(oldPlanId)) {
            // planid can hold several ids joined by commas with a trailing comma, as in the
            // monthly case. String.split drops the trailing empty piece, so "id1,id2," deletes
            // exactly two plans.
            String[] planIds = oldPlanId.split(",");
            if (planIds != null) {
                for (String planId : planIds) {
                    scheduleServiceHelper.deletePlan(planId);
                }
            }
        }

        //删除旧jobId
        String oldJobId = dynamicObject.getString("jobid");
        if (StringUtils.isNotEmpty(oldJobId)) {
            scheduleServiceHelper.deleteJob(oldJobId);
        }
    }

    /**
     * 创建Job
     *
     * @param dynamicObject
     * @return 创建的JobID
     */
    private String createJob(DynamicObject dynamicObject) {
        String schemeNumber = dynamicObject.getString("number");
        String schemeName = dynamicObject.getString("name");
        // Job and plan numbers come from the scheme number; for example, WS001 gives
        // hr_ew_job_WS001 and hr_ew_plan_WS001.
        String jobNumber = JOB_NUMBER_PREFIX + schemeNumber;
        JobInfo jobInfo = new JobInfo();
        // A random UUID becomes the job id and is also written back to the record's jobid field.
        String jobId = UUID.randomUUID().toString();
        jobInfo.setAppId(APP);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(this.getTaskClassName());
        // The current user id must parse as a long. Otherwise the NumberFormatException reaches
        // createJobAndPlan and becomes a business exception.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(this.getNamePreFix() + "job_" + schemeName);
        jobInfo.setId(jobId);
        jobInfo.setNumber(jobNumber);
        jobInfo.setEnable(true);

        Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(1);
        Long schemeId = dynamicObject.getLong("id");
        // The scheme id is stored as a string and the scene id as a long; EarlyWarningTask reads
        // both back through the same long parser.
        mapParam.put("warnSchemeId", String.valueOf(schemeId));
        // The warnscene reference must be set; a null reference fails on the next line with a
        // NullPointerException.
        DynamicObject warn_scene = dynamicObject.getDynamicObject("warnscene");
        mapParam.put("warnSceneId", warn_scene.getLong("id"));
        jobInfo.setParams(mapParam);

        // The record gets the locally generated UUID, while createPlan is bound to the id that
        // ScheduleServiceHelper.createJob returns.
        dynamicObject.set("jobid", jobId);
        return ScheduleServiceHelper.createJob(jobInfo);
    }

    /**
     * 根据设置，创建调度计划Plan
     *
     * @param dynamicObject
     * @param jobId
     */
    private void createPlan(DynamicObject dynamicObject, String jobId) {
        //调度计划
        String schemeNumber = dynamicObject.getString("number");
        String schemeName = dynamicObject.getString("name");
        //开始时间
        Date startDate = dynamicObject.getDate("startdate");
        Calendar startTime = Calendar.getInstance();
        // startdate and enddate are required, because Calendar.setTime throws on a null date.
        startTime.setTime(startDate);
        //结束时间
        Date endDate = dynamicObject.getDate("enddate");
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(endDate);

        String planNumber = PLAN_NUMBER_PREFIX + schemeNumber;
        PlanInfo planInfo = new PlanInfo();
        // The period is fixed at 1; the chosen days and hour are carried by the cron expression
        // set below.
        planInfo.setPeriod(1);
        planInfo.setJobId(jobId);
        planInfo.setNumber(planNumber);
        planInfo.setName(this.getNamePreFix() + "plan_" + schemeName);
        // 结束时间延至结束日期的23:59:59
        endTime.add(Calendar.HOUR_OF_DAY, 23);
        endTime.add(Calendar.MINUTE, 59);
        endTime.add(Calendar.SECOND, 59);
        planInfo.setStartTime(startTime);
        planInfo.setEndTime(endTime);

        //重复时间的长度：N天N周，N月，N年
        String repeatPeriod = dynamicObject.getString("repeatperiod");
        // repeatperiod selects one builder; a value that matches none leaves the plan without a
        // repeat mode or cron expression.
        if (WarnRepeatPeriodEnum.ByDays.getPeriod().equals(repeatPeriod)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByDays);
            processMonitorTimeByDay(planInfo, dynamicObject);
        } else if (WarnRepeatPeriodEnum.ByWeeks.getPeriod().equals(repeatPeriod)) {
            processWeekPlan(planInfo, dynamicObject);
        } else if (WarnRepeatPeriodEnum.ByMonths.getPeriod().equals(repeatPeriod)) {
            // Monthly plans are created inside this branch, and the method then returns, because
            // one scheme may need two plans.
            List<PlanInfo> planInfoList = processMonthPlan(planInfo, dynamicObject);
            StringBuilder sbPlanId = new StringBuilder();
            // A null list, from empty or blank month days, creates no plan and sets planid to an
            // empty string.
            for (PlanInfo planInfoMonth : planInfoList == null ? new ArrayList<PlanInfo>() : planInfoList) {
                String planId = ScheduleServiceHelper.createPlan(planInfoMonth);
                // Each id is followed by a comma, for example id1,id2, and removeOldJobAndPlan
                // later splits this value on the next save.
                sbPlanId.append(planId);
                sbPlanId.append(",");
            }

            //返回计划ID到参数
            dynamicObject.set("planid", sbPlanId.toString());
            return;
        } else if (WarnRepeatPeriodEnum.ByYears.getPeriod().equals(repeatPeriod)) {
            processYearPlan(planInfo, dynamicObject);
        }

        // Daily, weekly and yearly schedules share this single-plan path.
        String planId = ScheduleServiceHelper.createPlan(planInfo);
        //返回计划ID到参数
        dynamicObject.set("planid", planId);
    }

    /**
     * 计算时区差异值
     *
     * @param dynamicObject
     * @return 0：无差异，-1：少一天，1：多一天
     */
    private int calculateDayDifByTimeZone(DynamicObject dynamicObject) {
        // Uses the same hour shift as processMonitorTime but reports only whether it crosses
        // midnight. For example, a system zone of GMT+08:00, a scheme zone of GMT+00:00 and
        // monitortime 20 give a shift of 8 and a sum of 28, so the method returns 1 and the days
        // move forward.
        String monitorTime = dynamicObject.getString("monitortime");
        DynamicObject timeZone = dynamicObject.getDynamicObject("timezone");
        // No scheme time zone means no shift.
        if (timeZone == null) {
            return 0;
        }
        // 先处理时区问题
        InteServiceImpl inteServiceImpl = new InteServiceImpl();
        int difHours = calculateTimeZoneDifference(inteServiceImpl.getSysTimezone().getString("number"), timeZone.getString("number"));
        if (difHours == 0) {
            return 0;
        }

        // monitortime must parse as an int hour such as 20; a non-numeric value throws here.
        int zoneTime = Integer.parseInt(monitorTime) + difHours;
        // 说明是零点的时候再往前跨了一天
        if (zoneTime < 0) {
            return -1;
        }
        // 说明是零点再往后面跨了一天
        if (zoneTime > 23) {
            return 1;
        }

        return 0;
    }

    /**
     * 经过时区矫正后的时间
     *
     * @param dynamicObject
     * @return
     */
    private StringBuilder processMonitorTime(DynamicObject dynamicObject) {
        // Builds the cron prefix of seconds 0, minutes 0 and the shifted hour, and the callers
        // append the day, month and weekday fields. For example, monitortime 20 with a shift of 8
        // gives (24+20+8)%24 = 4 and the prefix 0 0 4.
        String monitorTime = dynamicObject.getString("monitortime");
        //秒 0 分钟 0 小时
        StringBuilder cronExpression = new StringBuilder();
        cronExpression.append("0 0 ");
        // 先处理时区问题
        InteServiceImpl inteServiceImpl = new InteServiceImpl();
        int difHours = 0;
        if (dynamicObject.getDynamicObject("timezone") != null) {
            difHours = calculateTimeZoneDifference(inteServiceImpl.getSysTimezone().getString("number"), dynamicObject.getDynamicObject("timezone").getString("number"));
        }

        // Adding 24 before the modulo keeps the hour non-negative for a negative shift; for
        // example, monitortime 2 with a shift of -8 gives (24+2-8)%24 = 18.
        int zoneTime = (24 + Integer.parseInt(monitorTime) + difHours) % 24;
        cronExpression.append(zoneTime);

        return cronExpression;
    }

    /**
     * 计算时区差异值
     *
     * @param timeZone1 时区number,如"GMT+08:00"
     * @param timeZone2 时区number
     * @return
     */
    private int calculateTimeZoneDifference(String timeZone1, String timeZone2) {
        int difference = 0;
        try {
            // Empty or equal zone numbers mean no shift.
            if (HRStringUtils.isEmpty(timeZone1) || HRStringUtils.isEmpty(timeZone2)) {
                return difference;
            }
            if (timeZone1.equals(timeZone2)) {
                return difference;
            }
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognize, so such a
            // number is measured against GMT.
            TimeZone tz1 = TimeZone.getTimeZone(timeZone1);
            TimeZone tz2 = TimeZone.getTimeZone(timeZone2);
            // Raw offsets ignore daylight saving. Integer division keeps whole hours only, so
            // GMT+05:30 counts as 5, and GMT+08:00 against GMT+00:00 gives 8.
            difference = (tz1.getRawOffset() / (60 * 60 * 1000)) - (tz2.getRawOffset() / (60 * 60 * 1000));
        } catch (Exception e) {
            // On any error the failure is logged and the shift stays 0.
            LOGGER.error("process timezone error.");
            LOGGER.error(e);
        }
        return difference;
    }

    /**
     * 按天调度的，具体几点
     *
     * @param dynamicObject
     */
    private void processMonitorTimeByDay(PlanInfo planInfo, DynamicObject dynamicObject) {
        // The daily cron has the form 0 0 H * * ?, for example 0 0 4 * * ?, with no day
        // restriction.
        StringBuilder cronExpression = processMonitorTime(dynamicObject);
        cronExpression.append(" " + "* * ?");
        planInfo.setCronExpression(cronExpression.toString());

        // 除本次重复类型外的其他重复类型都清空
        dynamicObject.set("weekday", null);
        dynamicObject.set("monthday", null);
        dynamicObject.set("yearday", null);
    }

    /**
     * 按周规划值
     *
     * @param dynamicObject
     */
    private void processWeekPlan(PlanInfo planInfo, DynamicObject dynamicObject) {
        planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
        //每周的哪几天执行，星期的1-7，分别为周日、周一、周二、周三、周四、周五、周六
        String weekdays = dynamicObject.getString("weekday");
        // With no weekdays the method returns before it builds a cron expression or clears the
        // other repeat fields.
        if (StringUtils.isEmpty(weekdays)) {
            return;
        }
        StringBuilder cronExpression = processMonitorTime(dynamicObject);
        // The weekly cron leaves day-of-month as ? and lists the weekdays last, for example 0 0 4
        // ? * 2,3.
        cronExpression.append(" ? * ");
        //时区换算后跨天的偏移量
        int cursorDay = calculateDayDifByTimeZone(dynamicObject);

        //将[2,3,4,7]变更为2,3,4,7
        String wkStr = removeFirstAndLastString(weekdays);
        //按时区跨天的偏移量平移星期，在1-7内循环
        StringBuilder stringBuilder = new StringBuilder();
        if (HRStringUtils.isNotEmpty(wkStr)) {
            // At this point the value has lost its outer characters, so the bracketed form
            // [2,3,4,7] has become 2,3,4,7.
            String[] wks = wkStr.split(",");
            for (int idx = 0; idx < wks.length; idx++) {
                if (HRStringUtils.isNotEmpty(wks[idx])) {
                    try {
                        if (idx > 0) {
                            stringBuilder.append(",");
                        }
                        if (cursorDay != 0) {
                            // Shifts the weekday within 1..7 by the day crossing; for example, 7
                            // with +1 gives ((7-1+1+7)%7)+1 = 1, and 1 with -1 gives 7.
                            stringBuilder.append(((Integer.parseInt(wks[idx]) - 1 + cursorDay + 7) % 7) + 1);
                        } else {
                            stringBuilder.append(wks[idx]);
                        }
                    } catch (Exception exp) {
                        // A non-numeric entry is logged and left out.
                        LOGGER.error("processWeekPlan error, wkStr ={}", wkStr);
                    }
                }
            }
        }
        cronExpression.append(stringBuilder);
        planInfo.setCronExpression(cronExpression.toString());

        // 除本次重复类型外的其他重复类型都清空
        dynamicObject.set("monthday", null);
        dynamicObject.set("yearday", null);
    }


    /**
     * 按每月规划值，每月可以是多天；含月末"L"时，"L"与其他日期分别生成一条Plan
     * 日期按时区跨天的偏移量平移
     *
     * @param dynamicObject
     */
    private List<PlanInfo> processMonthPlan(PlanInfo planInfo, DynamicObject dynamicObject) {
        planInfo.setRepeatMode(RepeatModeEnum.ByMonths);

        //每月的哪天执行，日期的1-31
        String monthDays = dynamicObject.getString("monthday");
        // Empty month days return null, so createPlan creates no monthly plan.
        if (StringUtils.isEmpty(monthDays)) {
            return null;
        }
        
        String[] stringsMonthDays = monthDays.split(",");
        if (stringsMonthDays == null || stringsMonthDays.length == 0) {
            return null;
        }

        // The set drops blanks and duplicates, so 1,1,15 becomes {1,15}. The set's iteration
        // order, not the input order, decides the order of days in the cron list.
        Set<String> setMonthDays = Arrays.stream(stringsMonthDays).filter(day -> StringUtils.isNotEmpty(day)).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(setMonthDays)) {
            return null;
        }

        Set<String> newSetMonthDays = new HashSet<>(16);
        // When the hour shift crosses midnight, each numeric day is shifted, L stays as it is, and
        // the shifted set replaces the filtered one.
        int cursorDay = calculateDayDifByTimeZone(dynamicObject);
        if (cursorDay != 0) {
            for (String mDays : stringsMonthDays) {
                if (StringUtils.isNotEmpty(mDays)) {
                    try {
                        //处理日期有"L"的，"L"表示月末，不考虑时间变更
                        if ("L".equals(mDays) || cursorDay == 0) {
                            newSetMonthDays.add(mDays);
                            continue;
                        }
                        // Shifts within 1..31; for example, 31 with +1 gives ((31-1+1+31)%31)+1 =
                        // 1, and 1 with -1 gives 31.
                        newSetMonthDays.add(String.valueOf(((Integer.parseInt(mDays) - 1 + cursorDay + 31) % 31) + 1));
                    } catch (Exception exp) {
                        // An entry that is neither L nor a number is logged and left out of the
                        // shifted set.
                        LOGGER.error("processMonthPlan error, monthDays ={}", monthDays);
                    }
                }
            }
            //将原月日期变更为根据时区转换后的日期
            setMonthDays = newSetMonthDays;
        }

        //周为单位重复，清空
        dynamicObject.set("weekday", null);
        //年为单位重复，清空
        dynamicObject.set("yearday", null);

        List<PlanInfo> planInfoList = Lists.newArrayListWithExpectedSize(10);
        StringBuilder cronExpression = processMonitorTime(dynamicObject);
        // L goes into its own plan with the cron 0 0 H L * ? and the days expression L; any other
        // days go into a second plan.
        if (setMonthDays.contains("L")) {
            //设置的日期里有L的话，L与其他日期分别生成Plan
            //第1条Plan，执行月末L日
            cronExpression.append(" " + "L * ?");
            planInfo.setCronExpression(cronExpression.toString());
            planInfo.setDaysExp("L");
            planInfoList.add(planInfo);

            //{1,2,"L"}这种情况
            //第2条Plan，执行月中取值非L的其他日
            if (setMonthDays.size() > 1) {
                // The copy keeps the job, period, repeat mode and times, gets its number and name
                // suffixed with _1, and receives its own cron, for example 0 0 4 1,15 * ?.
                PlanInfo newPlanInfo = copyPlanInfo(planInfo);

                // A fresh prefix is built because the first builder is already part of the L
                // plan's expression.
                StringBuilder newCronExpression = processMonitorTime(dynamicObject);
                newCronExpression.append(" ");
                StringBuilder sbDaysExp = new StringBuilder();
                int count = 1;
                for (String day : setMonthDays) {
                    if (StringUtils.isNotEmpty(day) && !day.equals("L")) {
                        if (sbDaysExp.length() > 0) {
                            sbDaysExp.append(",");
                        }
                        sbDaysExp.append(day);
                        count++;
                    }
                }
                newCronExpression.append(sbDaysExp);
                newCronExpression.append(" * ?");
                newPlanInfo.setCronExpression(newCronExpression.toString());
                newPlanInfo.setDaysExp(sbDaysExp.toString());
                planInfoList.add(newPlanInfo);
            }
        } else {
            //设置的日期里没有L，一条Plan即可
            StringBuilder sbDaysExp = new StringBuilder();
            int count = 1;
            for (String day : setMonthDays) {
                if (StringUtils.isNotEmpty(day) && !day.equals("L")) {
                    if (sbDaysExp.length() > 0) {
                        sbDaysExp.append(",");
                    }
                    sbDaysExp.append(day);
                    count++;
                }
            }

            // The cron form is 0 0 H days * ?; for example, {1,15} with hour 4 gives 0 0 4 1,15 *
            // ?.
            cronExpression.append(" ");
            cronExpression.append(sbDaysExp);
            cronExpression.append(" * ?");
            planInfo.setCronExpression(cronExpression.toString());
            planInfo.setDaysExp(monthDays);
            planInfoList.add(planInfo);
        }

        return planInfoList;
    }

    /**
     * Plan克隆复制对象填充
     *
     * @param planInfo
     * @return
     */
    private PlanInfo copyPlanInfo(PlanInfo planInfo) {
        // Only these fields are copied, and the caller sets the cron and days expressions. The _1
        // suffix keeps the second plan's number apart from the first.
        PlanInfo newPlanInfo = new PlanInfo();
        newPlanInfo.setPeriod(planInfo.getPeriod());
        newPlanInfo.setJobId(planInfo.getJobId());
        newPlanInfo.setNumber(planInfo.getNumber() + "_1");
        newPlanInfo.setName(planInfo.getName() + "_1");
        newPlanInfo.setRepeatMode(planInfo.getRepeatMode());
        newPlanInfo.setStartTime(planInfo.getStartTime());
        newPlanInfo.setEndTime(planInfo.getEndTime());
        return newPlanInfo;
    }

    /**
     * 设置按年规划
     * <p>
     * "*"代表任何时刻， "，"代表枚举， "-"代表一段时间范围， "/"代表从某个时刻开始每隔多久执行一次，括号里由左到右依次表示：
     * 0 0 0 1 1 ? *
     * 秒 分钟 小时 日 月 周某天 年
     *
     * @param dynamicObject
     */
    private void processYearPlan(PlanInfo planInfo, DynamicObject dynamicObject) {
        planInfo.setRepeatMode(RepeatModeEnum.ByYears);
        StringBuilder cronExpression = processMonitorTime(dynamicObject);
        //每年的哪天执行，7-24
        String monthDays = dynamicObject.getString("yearday");
        String cronMonthDay;
        // The default is 1 January, which is used when yearday is empty, not in month-day form, or
        // out of range.
        cronMonthDay = " 1 1 ?";
        if (StringUtils.isNotEmpty(monthDays)) {
            int cursorDay = calculateDayDifByTimeZone(dynamicObject);
            if (cursorDay != 0) {
                // The month-day moves along the calendar by the crossing; for example, 12-31 with
                // +1 becomes 1-1.
                monthDays = getTimezoneDayOfYear(monthDays, cursorDay);
            }
            String[] strMonthDay = monthDays.split("-");
            // Only a value with exactly one dash, such as 7-24, is parsed; any other value keeps
            // the default.
            if (strMonthDay != null && strMonthDay.length == 2) {
                String strMonth = strMonthDay[0];
                String strDay = strMonthDay[1];
                try {
                    int month = Integer.parseInt(strMonth);
                    int day = Integer.parseInt(strDay);
                    if (month < 1 || month > 12 || day < 1 || day > 31) {
                        cronMonthDay = " 1 1 ?";
                    } else {
                        // 日 月 ?，每年该月该日执行
                        cronMonthDay = " " + day + " " + month + " ?";
                    }
                } catch (Exception exp) {
                    cronMonthDay = " 1 1 ?";
                }
            }
        }

        cronExpression.append(cronMonthDay);
        planInfo.setCronExpression(cronExpression.toString());

        // 除本次重复类型外的其他重复类型都清空
        dynamicObject.set("weekday", null);
        dynamicObject.set("monthday", null);
    }

    /**
     * 去除字符串首尾各1个字符
     *
     * @param str
     * @return
     */
    private String removeFirstAndLastString(String str) {
        // Null, empty or one-character values come back unchanged.
        if (StringUtils.isEmpty(str) || str.length() < 2) {
            return str;
        }
        return str.substring(1, str.length() - 1);
    }


    /**
     * 平移日期:根据时区转换月日变化
     *
     * @param month
     * @param dayOfMonth
     * @param days
     * @return
     */
    private String getTimezoneDayOfYear(int month, int dayOfMonth, int days) {
        // Builds the same unpadded month-day key, for example 7-24, and delegates to the string
        // version.
        String key = month + "-" + dayOfMonth;
        return getTimezoneDayOfYear(key, days);
    }

    /**
     * 平移日期:根据时区转换月日变化
     *
     * @param dayKey
     * @param days
     * @return
     */
    private String getTimezoneDayOfYear(String dayKey, int days) {
        if (days == 0) {
            return dayKey;
        }
        // 闰年按非闰年处理
        List<String> dayOfYearList = getDayOfYearList(false);
        if (dayOfYearList.contains(dayKey)) {
            int idx = dayOfYearList.indexOf(dayKey);
            // Adding the list size before the modulo wraps in both directions: 12-31 at index 364
            // with +1 gives index 0, which is 1-1, and 1-1 with -1 gives 12-31.
            int newIdx = (idx + days + dayOfYearList.size()) % dayOfYearList.size();
            return dayOfYearList.get(newIdx);
        }
        // 未找到则原样返回
        return dayKey;
    }


    /**
     * 生成1年的月日List，如 index 0: "1-1"
     *
     * @param isLeapYear 是否闰年
     * @return 闰年为366的数组，非闰年为365的数组
     */
    private List<String> getDayOfYearList(Boolean isLeapYear) {
        // 年月日List
        List<String> dayOfYearList = new ArrayList<>(10);

        // 1年多少天
        int days = isLeapYear ? 366 : 365;
        int month = 1;
        int dayOfMonth = 1;
        // 30天的月份List
        Set<Integer> commonMonths = get30Months();
        // 31天的月份List
        Set<Integer> greaterMonths = get31Months();
        // Walks the year day by day and moves to the next month after day 31 of a 31-day month,
        // day 30 of a 30-day month, or day 28 or 29 of February. The keys are unpadded, such as
        // 1-1 and 12-31.
        for (int cursor = 0; cursor < days; cursor++) {
            dayOfYearList.add(month + "-" + dayOfMonth);

            // 一月内游标移动
            if ((dayOfMonth == 31 && greaterMonths.contains(month)) ||
                    (dayOfMonth == 30 && commonMonths.contains(month)) ||
                    (month == 2 && ((isLeapYear && dayOfMonth == 29) || (!isLeapYear && dayOfMonth == 28)))) {
                // 月移动
                dayOfMonth = 1;
                month++;
            } else {
                dayOfMonth++;
            }
        }
        return dayOfYearList;
    }

    /**
     * 30天的月份
     *
     * @return
     */
    private Set<Integer> get30Months() {
        Set<Integer> months = new HashSet<>(16);
        months.addAll(Arrays.asList(4, 6, 9, 11));
        return months;
    }

    /**
     * 31天的月份
     *
     * @return
     */
    private Set<Integer> get31Months() {
        Set<Integer> months = new HashSet<>(16);
        months.addAll(Arrays.asList(1, 3, 5, 7, 8, 10, 12));
        return months;
    }
}
