// Stand-in for the host platform (kd.bos): a multi-language text field (value: OrmLocaleValue).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        setPropertyType(kd.bos.dataentity.entity.OrmLocaleValue.class);
    }
}
