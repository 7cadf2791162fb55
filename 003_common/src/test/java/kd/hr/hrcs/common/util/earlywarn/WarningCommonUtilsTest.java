/*
 * Checks the number-format validators: letters, digits and underscore pass, a hyphen fails, and
 * the no-upper variant also rejects capitals.
 */
package kd.hr.hrcs.common.util.earlywarn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WarningCommonUtilsTest {

    @Test
    void numbersTakeOnlyLettersDigitsAndUnderscore() {
        assertTrue(WarningCommonUtils.validateNumber("Warn_01"));
        assertFalse(WarningCommonUtils.validateNumber("warn-01"));
        assertTrue(WarningCommonUtils.validateNumberNoUpper("warn_01"));
        assertFalse(WarningCommonUtils.validateNumberNoUpper("Warn_01"));
    }

    @Test
    void isvCheckFollowsTheInstallationsDeveloper() {
        // In this test setup, the ISV check is expected to return false.
        assertFalse(WarningCommonUtils.validateNumberByISVIsKD());
    }
}
