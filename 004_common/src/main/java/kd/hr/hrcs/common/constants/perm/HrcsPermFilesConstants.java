package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HRCS权限档案全局常量
 *
 *
 */
public class HrcsPermFilesConstants {

    /** 外部人员的业务关系的分类:(1010岗位职责,1020委托人,1030外部人员,1040法人/组织代表,1050监管人,1060外部人员的关系员工,1070业务关系对方公司) */
    @Deprecated
    public static final List<Long> LABRELTYPECLSLIST =
        new ArrayList<>(Arrays.asList(Long.valueOf(1010L), Long.valueOf(1020L), Long.valueOf(1040L)));

    /** 外部人员的业务关系状态分类:(1010登记,1020生效,1030终止) */
    @Deprecated
    public static final List<Long> LABRELSTATUSCLSLIST = new ArrayList<>(
        Arrays.asList(Long.valueOf(1010L), Long.valueOf(1020L), Long.valueOf(1030L)));

}
