/*
 * Tests the entity-relation dialog, which is opened as a child of the object-relations form. It
 * receives the relation JSON plus the alias-to-name map, passed both as entityName and as
 * oriEntityName. The tests change the relation type and display name and run ok. They then read
 * the dialog's return data and the parent's page cache, where ok writes back the updated name map.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * The entity-relation dialog: a custom display name must differ from the other related objects'.
 */
class LabelSetEntityRelationPluginTest extends ScreensTestBase {

    private static final String NAMES = "{\"a\":\"Department\",\"b\":\"Organization\"}";

    /**
     * The parent of the dialog opened last; the tests read its page cache after ok.
     */
    private FormView parent;

    /**
     * Opens a fresh parent on each call and the dialog as its child, so the name map written on ok
     * lands in that parent's cache; entityName and oriEntityName both start as NAMES.
     */
    private FormView dialog(String relation) {
        parent = FormView.open("hrcs_lblobjectrelations", Collections.emptyMap());
        Map<String, Object> params = new HashMap<>();
        params.put("relation", relation);
        params.put("entityName", NAMES);
        params.put("oriEntityName", NAMES);
        return FormView.open("hrcs_lblentityrelation", params, parent);
    }

    @Test
    void aCustomNameIsCheckedThenHandedBackWithTheParentsNames() {
        // Relation type "1" keeps the display name field hidden; type "2" shows it.
        FormView view = dialog("{\"joinEntityAlias\":\"b\",\"relationType\":\"1\"}");
        assertFalse(view.getControl("displayname").isVisible());
        view.getModel().setValue("relationtype", "2");
        assertTrue(view.getControl("displayname").isVisible());
        view.getModel().setValue("displayname", "Department");
        // Empties the log so the next assertion sees only the messages of this ok.
        HostLog.drain();
        assertFalse(view.invokeOperation("ok").isSuccess());
        assertTrue(HostLog.drain().contains("[tip] 关联对象显示名称重复，请修改。"));
        view.getModel().setValue("displayname", "Organization");
        // "Organization" is alias b's own current name, and b is the relation being edited, so it
        // is not a duplicate; only a's "Department" is.
        assertTrue(view.invokeOperation("ok").isSuccess(), "its own name may stay");
        view.getModel().setValue("displayname", "Company");
        view.invokeOperation("ok");
        assertTrue(String.valueOf(view.getReturnData()).contains("\"displayName\":{\"zh_CN\":\"Company\"}"));
        // Alias a keeps its name and alias b takes the custom one.
        assertEquals("{\"a\":\"Department\",\"b\":\"Company\"}", parent.getPageCache().get("entityName"));
    }

    @Test
    void theOriginalTypeDropsTheCustomNameAndRestoresTheOriginal() {
        // The relation is stored with type "2" and a custom name, so the dialog opens with that
        // name filled in.
        FormView view = dialog("{\"joinEntityAlias\":\"b\",\"relationType\":\"2\",\"displayName\":{\"zh_CN\":\"Firm\"}}");
        assertEquals("Firm", view.getModel().getDataEntity().getLocaleString("displayname").getLocaleValue());
        // Back on type "1", ok returns no displayName and b's entry in the parent map falls back
        // to the name from oriEntityName.
        view.getModel().setValue("relationtype", "1");
        view.invokeOperation("ok");
        assertFalse(String.valueOf(view.getReturnData()).contains("displayName"));
        assertTrue(parent.getPageCache().get("entityName").contains("\"b\":\"Organization\""));
    }
}
