/*
 * Declares calls that keep keyword mappings for a form number and contract template ids. It covers
 * deleting, reading, updating, checking and copying mappings, and building the maps that replace
 * keywords in templates. It also checks the variables of a template file and matches keywords to a
 * main entity's fields.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;

/**
 * Micro-service interface of HRCSKeywordMappingService, as other apps call it by name.
 */
public interface IHRCSKeywordMappingService {

    int deleteKeywordMapping(String formNumber, Long contempDyId);

    DynamicObject selectKeywordMapping(String formNumber, Long contempDyId);

    DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempDyId);

    void updateKeywordMapping(Set<String> newFieldSet, String formNumber, Long contempDyId);

    /**
     * Copies the mapping of contempDyId to contempNewId, limited to the fields in newFieldSet.
     */
    void copyKeywordMappingFromOldToNew(Set<String> newFieldSet, String formNumber, Long contempDyId, Long contempNewId);

    Map<String, String> getEntitySelectFieldMap(DynamicObject dynamicObject);

    /**
     * Returns a list of strings for the mapping of one form and template.
     */
    List<String> checkKeywordMapping(String formNumber, Long contempDyId);

    /** Replaced by getKeyWordReplacedMap. */
    @Deprecated
    Map<String, String> getMapFromKeywordMappingConfig();

    /**
     * Three ways of building the replacement map: from a collection of mappings, from one mapping
     * and a main entity, or from one mapping plus caller-given customizeKVs.
     */
    Map<String, String> getRealReplacedMap(List<DynamicObject> dyList, DynamicObjectCollection keywordMappingDyColl);

    Map<String, String> getKeyWordReplacedMap(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String mainentity);

    Map<String, String> getKeyWordRepMapWithCust(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String formNumber, Map<String, String> customizeKVs);

    /**
     * isTempFile tells whether the url points to a temporary file.
     */
    CheckVariableResp keyWordCheck(String url, boolean isTempFile);

    KeyWordMappingParam matchingVariable(List<String> keywords, String mainEntityNumber);

    /**
     * Template mappings are addressed by main entity number with a main template id and a template
     * id; deleteContempMapping uses the same key.
     */
    KeyWordMappingParam getKeyWordMapping(String mainEntityNumber, Long mainContempId, Long contempId);

    Object saveContempMapping(KeyWordMappingParam keyWordMappingParam);

    int deleteContempMapping(String mainEntityNumber, Long mainContempId, Long contempId);
}
