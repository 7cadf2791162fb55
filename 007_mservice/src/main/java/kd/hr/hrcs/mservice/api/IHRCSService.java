/*
 * Declares calls that read prompts and their content, by page and control key, by prompt id or
 * number, or in batches. It also declares test entry points.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Micro-service interface of HRCSService, as other apps call it by name.
 */
public interface IHRCSService {

    List<String> promptServiceHelper(String pageId, String controlKey);

    /**
     * The single forms take one pageId, controlKey and data model; the map forms take controlMap
     * and dataModelMap and return sets nested by two string keys.
     */
    List<String> queryPromptContent(String pageId, String controlKey, DynamicObject dataModel);

    Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap);

    Map<Long, String> queryPromptIdAndContent(String pageId, String controlKey, DynamicObject dataModel);

    List<String> queryPromptForString(String pageId, String controlKey, DynamicObject dataModel);

    Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap);

    DynamicObject getPromptContent(Long promptId);

    boolean isExists(Long promptId);

    DynamicObject getPrompt(String number);

    DynamicObject[] getPrompts(List<Long> promptPks);

    String getContent(Long promptId);

    /**
     * Returns the content together with its HTML form, keyed by string.
     */
    Map<String, String> getContentAndHtml(Long promptId);

    String testDiyVar(String type);

    /**
     * test returns an HRMServiceResult, while testTask returns nothing.
     */
    HRMServiceResult test(DynamicObject msg);

    void testTask(DynamicObject msg);
}
