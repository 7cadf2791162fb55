// Stand-in for the host platform (kd.bos): a multi-language text field (value: OrmLocaleValue).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        setPropertyType(kd.bos.dataentity.entity.OrmLocaleValue.class);
    }

    /** A new row's text is empty in every language (never null), as on the host. */
    @Override
    public Object newDefault(kd.bos.dataentity.entity.DynamicObject owner) {
        Object value = super.newDefault(owner);
        return value != null ? value : new kd.bos.dataentity.entity.OrmLocaleValue();
    }
}
