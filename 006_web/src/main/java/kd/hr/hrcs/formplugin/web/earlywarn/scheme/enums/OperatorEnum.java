/*
 * Operator keywords for the advanced condition editor; getAlias returns the literal text that is
 * inserted, either a symbol or a word.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums;

/**
 * 高级条件编辑器的运算符关键字，与编辑页运算符按钮插入的内容一一对应。
 */
public enum OperatorEnum {

    PLUS("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    GT(">"),
    LT("<"),
    GT_OR_EQUAL(">="),
    LT_OR_EQUAL("<="),
    UNEQUAL("!="),
    EQUAL("="),
    LEFT_PARENTHESIS("("),
    RIGHT_PARENTHESIS(")"),
    AND("and"),
    OR("or");

    private final String alias;

    OperatorEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
