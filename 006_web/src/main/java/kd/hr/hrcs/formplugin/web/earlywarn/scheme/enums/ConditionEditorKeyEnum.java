/*
 * Keywords that the advanced condition editor treats as text delimiters, each paired with its
 * literal symbol.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums;

/**
 * 高级条件编辑器中按文本处理的关键字（编辑器据此高亮文本常量）。
 */
public enum ConditionEditorKeyEnum {

    /**
     * 双引号：包住的内容为文本常量
     */
    QUOT("\"");

    private final String alias;

    ConditionEditorKeyEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
