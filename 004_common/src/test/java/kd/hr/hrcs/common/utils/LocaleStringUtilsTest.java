/*
 * Checks that LocaleStringUtils.getLocaleString copies each language of an OrmLocaleValue, wraps
 * any other value as its text, and returns null for null.
 */
package kd.hr.hrcs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

class LocaleStringUtilsTest {

    @Test
    void everyLanguageIsCopiedAndOtherValuesUseTheirText() {
        OrmLocaleValue value = new OrmLocaleValue();
        value.put("zh_CN", "角色");
        value.put("en_US", "Role");
        LocaleString copy = LocaleStringUtils.getLocaleString((Object) value);
        // Changing the source after the call must not reach the copy, so the result holds its own
        // entries.
        value.put("en_US", "changed");
        assertEquals("Role", copy.get("en_US"));
        assertEquals("角色", copy.get("zh_CN"));

        // A non-locale value such as 42 becomes a LocaleString whose current-locale value is its
        // String form, "42".
        assertEquals("42", LocaleStringUtils.getLocaleString((Object) 42).getLocaleValue());
        assertNull(LocaleStringUtils.getLocaleString((Object) null));
    }
}
