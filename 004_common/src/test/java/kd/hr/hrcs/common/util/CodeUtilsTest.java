/*
 * JUnit tests of CodeUtils. They cover the import lookup by type name, compiling a static method
 * from source and calling it by reflection, and the refusal of source that does not compile. Each
 * compile test passes the method text and a set of packages to getMethod, then invokes the
 * returned static Method with a null receiver.
 */
package kd.hr.hrcs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class CodeUtilsTest {

    /** The class a formula's Java function is compiled into a subclass of. */
    public static class FunctionBase {
    }

    @Test
    void importsAreKnownForDatesAndDecimalsOnly() {
        // The test expects Date[] to give the same import as Date.
        assertEquals(Optional.of("java.util.Date"), CodeUtils.getImportCodeByClassType("Date[]"));
        assertEquals(Optional.of("java.math.BigDecimal"), CodeUtils.getImportCodeByClassType("BigDecimal"));
        // String needs no import, so the lookup comes back empty.
        assertFalse(CodeUtils.getImportCodeByClassType("String").isPresent());
    }

    @Test
    void aFunctionIsCompiledAndRuns() throws Exception {
        Method method = CodeUtils.getMethod(FunctionBase.class,
                "public static java.math.BigDecimal twice(java.math.BigDecimal v) { return v.add(v); }",
                Collections.singleton("java.math"));
        // 2 + 2 gives 4; BigDecimal.equals also compares scale, so the result must be 4 with scale
        // 0.
        assertEquals(new java.math.BigDecimal("4"), method.invoke(null, new java.math.BigDecimal("2")));
    }

    @Test
    void aFunctionWithPrimitiveParametersIsCompiled() throws Exception {
        Method method = CodeUtils.getMethod(FunctionBase.class,
                "public static int sum(int v, int[] more) { return v + more[0]; }", Collections.emptySet());
        // Reflection boxes 2 and passes the array as it is; 2 + 3 returns 5, boxed as Integer,
        // which matches the autoboxed expected 5.
        assertEquals(5, method.invoke(null, 2, new int[]{3}));
    }

    @Test
    void codeThatDoesNotCompileIsRefused() {
        // The missing closing parenthesis makes compilation fail, and checkJavaFunctionCode is
        // expected to report that as KDBizException.
        assertThrows(KDBizException.class, () -> CodeUtils.checkJavaFunctionCode(FunctionBase.class,
                "public static int broken( { return 1; }", Collections.emptySet()));
    }
}
