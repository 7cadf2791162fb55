/*
 * Cached schedule settings of a warning scene: a start and end date, the repeat period, the
 * monitoring day for a weekly, monthly or yearly period, and the time of day to monitor. Only the
 * fields that fit the chosen period need values. The day and time values are kept as plain strings
 * with no parsing or checks here.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;
import java.util.Date;

/**
 * 预警场景缓存数据
 *
 *
 */
public class WarningSceneCacheBo implements Serializable {

    private static final long serialVersionUID = 6045251714267681990L;
    //开始日期
    private Date startDate;
    //结束日期
    private Date endDate;
    //监控周期
    private String repeatPeriod;
    //每周监控日
    private String weekday;
    //每月监控日
    private String monthday;
    //每年监控日
    private String yearDay;
    //监控时间
    private String monitorTime;

    /**
     * Returns the stored Date reference itself, so changing the returned object changes the cached
     * start date.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Stores the caller's Date reference, not a copy.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(String repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public String getMonthday() {
        return monthday;
    }

    public void setMonthday(String monthday) {
        this.monthday = monthday;
    }

    public String getYearDay() {
        return yearDay;
    }

    public void setYearDay(String yearDay) {
        this.yearDay = yearDay;
    }

    public String getMonitorTime() {
        return monitorTime;
    }

    public void setMonitorTime(String monitorTime) {
        this.monitorTime = monitorTime;
    }
}
