/*
 * Supplies localized prompt texts for enable, disable, delete and save actions. Each static method
 * calls ResManager.loadKDString with a Chinese default text, a resource key taken from a
 * HrcsFormpluginRes constant, and the shared component id. The methods that take counts then fill
 * the three positional placeholders of the loaded text with String.format.
 */
package kd.hr.hrcs.formplugin.common;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * 用户消息提示管理类，集成相关属性文件以及国际化
 */
public class ComPrompts
{
    /**
     * Copied from HrcsFormpluginRes.COMPONENT_ID when the class is initialized, so every lookup
     * here names the same resource project. The field is static but not final, so assigning it
     * would change the project used by all later lookups.
     */
    private static String COMPONENT_ID = HrcsFormpluginRes.COMPONENT_ID;

    public static String noSelected()
    {
        return ResManager.loadKDString("请选择要执行的数据。", HrcsFormpluginRes.ComPrompts_1.resId(), COMPONENT_ID);
    }

    public static String isEnabled()
    {
        return ResManager.loadKDString("数据已为启用状态。", HrcsFormpluginRes.ComPrompts_2.resId(), COMPONENT_ID);
    }

    /**
     * The placeholders are positional (%1$s to %3$s), so a translation may reorder the numbers.
     * Locale.ROOT keeps the number formatting independent of the default locale. For example,
     * EnableTitle(5, 3, 2) reports 5 processed, 3 enabled and 2 failed. The counts are not checked
     * against each other, so the caller must supply a consistent total.
     */
    public static String EnableTitle(int totalNum, int sucNum, int failNum)
    {
        return String.format(Locale.ROOT, ResManager.loadKDString("共操作%1$s条数据，启用成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_3.resId(), COMPONENT_ID),
            totalNum, sucNum, failNum);
    }

    /**
     * Same format and argument order as EnableTitle, with text loaded from ComPrompts_4.
     */
    public static String DisableTitle(int totalNum, int sucNum, int failNum)
    {
        return String.format(Locale.ROOT, ResManager.loadKDString("共操作%1$s条数据，禁用成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_4.resId(), COMPONENT_ID), totalNum,
            sucNum, failNum);
    }

    /**
     * Same three-count pattern as the other titles, with text loaded from ComPrompts_5.
     */
    public static String DeleteTitle(int totalNum, int sucNum, int failNum)
    {
        return String.format(Locale.ROOT, ResManager.loadKDString("共操作%1$s条数据，删除成功%2$s条，失败%3$s条。", HrcsFormpluginRes.ComPrompts_5.resId(), COMPONENT_ID), totalNum,
            sucNum, failNum);
    }

    /**
     * This overload takes no counts and returns the plain success text without calling
     * String.format.
     */
    public static String DeleteTitle()
    {
        return ResManager.loadKDString("删除成功。", HrcsFormpluginRes.ComPrompts_6.resId(), COMPONENT_ID);
    }

    public static String EnableTitle()
    {
        return ResManager.loadKDString("启用成功。", HrcsFormpluginRes.ComPrompts_7.resId(), COMPONENT_ID);
    }

    public static String DisableTitle()
    {
        return ResManager.loadKDString("禁用成功。", HrcsFormpluginRes.ComPrompts_8.resId(), COMPONENT_ID);
    }

    public static String saveTitle()
    {
        return ResManager.loadKDString("保存成功。", HrcsFormpluginRes.ComPrompts_13.resId(), COMPONENT_ID);
    }

    /**
     * The operation-name texts end without a full stop, unlike the title texts.
     */
    public static String DeleteOpNameRes()
    {
        return ResManager.loadKDString("删除", HrcsFormpluginRes.ComPrompts_9.resId(), COMPONENT_ID);
    }

    public static String EnableOpNameRes()
    {
        return ResManager.loadKDString("启用", HrcsFormpluginRes.ComPrompts_10.resId(), COMPONENT_ID);
    }

    public static String DisableOpNameRes()
    {
        return ResManager.loadKDString("禁用", HrcsFormpluginRes.ComPrompts_11.resId(), COMPONENT_ID);
    }
    
    /**
     * The save pair uses ComPrompts_12 for the name and ComPrompts_13 for the title, so key
     * numbers do not follow method order.
     */
    public static String saveOpNameRes()
    {
        return ResManager.loadKDString("保存", HrcsFormpluginRes.ComPrompts_12.resId(), COMPONENT_ID);
    }
}
