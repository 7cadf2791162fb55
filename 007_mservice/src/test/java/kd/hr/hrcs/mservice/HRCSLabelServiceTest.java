/*
 * Exercises listPoliciesByScene and getLabelPolicyConfig by name. Both answer with a map whose
 * responseCode is 200 on success and 417 when their argument checks fail, instead of throwing. The
 * first test builds an app, a scene, an org and two policies, and reads the policies of the scene
 * under its own app and under another app.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/**
 * The label service, called by name: a scene's label policies for the app that owns the scene,
 * and the 417 answers its argument checks build.
 */
class HRCSLabelServiceTest {

    private static final String SERVICE = "HRCSLabelService";

    @Test
    void policiesOfASceneOnlyForItsOwnApp() {
        Host.reset();
        // Scene SCN belongs to app 1, hrcs. Policy 4 is published to org 3 under that scene, and
        // policy 5 has no scene, so only policy 4 can match.
        Host.load("{\"bos_devportal_bizapp\": [{\"id\": 1, \"number\": \"hrcs\"}],"
            + " \"hrcs_labelscene\": [{\"id\": 2, \"number\": \"SCN\", \"bizappid\": 1}],"
            + " \"bos_org\": [{\"id\": 3, \"number\": \"ORG\"}],"
            + " \"hrcs_lblstrategy\": [{\"id\": 4, \"number\": \"POL\", \"publishtype\": \"1\", \"labelscene\": [2], \"lblstrategyorg\": [3]},"
            + " {\"id\": 5, \"number\": \"OTHER\", \"labelscene\": []}]}");
        Map<?, ?> result = (Map<?, ?>) Host.call(SERVICE, "listPoliciesByScene", "[{\"bizApp\": \"hrcs\", \"sceneNumber\": \"SCN\"}]");
        assertEquals("200", result.get("responseCode"));
        List<Map<?, ?>> policies = (List<Map<?, ?>>) result.get("policies");
        assertEquals(1, policies.size());
        assertEquals("POL", policies.get(0).get("policyNumber"));
        // publishOrgs holds the ids from the policy's org list as longs.
        assertEquals(List.of(3L), policies.get(0).get("publishOrgs"));
        // The same scene number asked for under another app gives an empty policy list, because
        // the scene's owning app has to match the one requested.
        result = (Map<?, ?>) Host.call(SERVICE, "listPoliciesByScene", "[{\"bizApp\": \"hrpi\", \"sceneNumber\": \"SCN\"}]");
        assertTrue(((List<?>) result.get("policies")).isEmpty());
    }

    @Test
    void missingOrWrongArgumentsAnswer417() {
        Host.reset();
        // A request without sceneNumber is refused with 417 instead of an exception.
        Map<?, ?> result = (Map<?, ?>) Host.call(SERVICE, "listPoliciesByScene", "[{\"bizApp\": \"hrcs\"}]");
        assertEquals("417", result.get("responseCode"));
        // policyIds given as a plain string is refused the same way, and so is a null argument to
        // getLabelPolicyConfig.
        assertEquals("417", ((Map<?, ?>) Host.call(SERVICE, "listPoliciesByScene",
            "[{\"bizApp\": \"hrcs\", \"sceneNumber\": \"SCN\", \"policyIds\": \"4\"}]")).get("responseCode"));
        assertEquals("417", ((Map<?, ?>) Host.call(SERVICE, "getLabelPolicyConfig", "[null]")).get("responseCode"));
    }
}
