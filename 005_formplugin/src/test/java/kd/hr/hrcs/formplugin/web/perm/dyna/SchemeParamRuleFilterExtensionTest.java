/*
 * Builds a scheme form with one assigned scene and asks DynaAuthSchemeServiceHelper for the scene
 * intersection, once with SchemeParamRuleCustomFilterPluginTest registered on the extension point
 * and once without. With the extension, the enum parameter keeps only value A and the base-data
 * parameter's filter text carries 1010. Without it, both A and B stay and the filter is the empty
 * list "[]".
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaAuthSchemeServiceHelper;
import kd.hr.hrcs.common.model.perm.EnumInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;

/**
 * The scheme-parameter rule filter extension (SchemeParamRuleCustomFilterPluginTest), registered on
 * its extension point and called as the scheme helper calls it when it works out a scheme's
 * rule parameters from its scenes.
 */
class SchemeParamRuleFilterExtensionTest extends DynaTestBase {

    private static final String POINT = "kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin";

    /**
     * Runs after each test so that a plugin registered by one test is not picked up by the next;
     * the test without the extension depends on this.
     */
    @AfterEach
    void unregister() {
        HRPluginProxy.unregister(POINT);
    }

    /**
     * Fills the scheme in order: auth action "1", then a new entry row, so that row 0 exists
     * before scene 7301 is set on it. The result is keyed by parameter number, and
     * Collectors.toMap throws IllegalStateException if two parameters share a number.
     */
    private static Map<String, PermConditionInfo> sceneParams() {
        FormView scheme = open("hrcs_dynascheme_test");
        scheme.getModel().setValue("authaction", "1");
        scheme.getModel().createNewEntryRow("assignsceneentry");
        scheme.getModel().setValue("assignscene", 7301L, 0);
        return DynaAuthSchemeServiceHelper.computeSceneIntersection(scheme).stream()
                .collect(Collectors.toMap(PermConditionInfo::getParamNumber, p -> p));
    }

    private static List<String> enumValues(PermConditionInfo info) {
        return info.getEnumInfos().stream().map(EnumInfo::getValue).collect(Collectors.toList());
    }

    @Test
    void theExtensionNarrowsEnumValuesAndFiltersTheBaseDataLookup() {
        HRPluginProxy.register(POINT, new SchemeParamRuleCustomFilterPluginTest());
        Map<String, PermConditionInfo> params = sceneParams();
        assertEquals(List.of("A"), enumValues(params.get("enumTest")));
        String filters = params.get("bdTest").getFilters();
        assertTrue(filters.contains("1010"), filters);
    }

    @Test
    void withoutTheExtensionEveryEnumValueStaysAndNoFilterIsAdded() {
        Map<String, PermConditionInfo> params = sceneParams();
        assertEquals(List.of("A", "B"), enumValues(params.get("enumTest")));
        assertEquals("[]", params.get("bdTest").getFilters());
    }
}
