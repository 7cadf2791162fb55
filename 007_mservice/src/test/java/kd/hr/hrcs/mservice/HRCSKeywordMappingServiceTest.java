/*
 * Calls HRCSKeywordMappingService by name with JSON arguments. The variable config tree runs from
 * 2001 (the main entity) to 2002 (hrpi_employee, joined by employeeid = id). Common variables 3001
 * to 3008 either read an entity field through a config node (getvalueway "1") or read a custom key
 * (getvalueway "2"), and mapping 6001 links six ${…} keywords to them. The tests cover values per
 * application, joining the values of several applications under an app parameter, keywords without
 * a variable, keyword checks on docx templates, matching keywords to variables by name, and
 * saving, reading and deleting template mappings.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;

/**
 * The keyword mapping service, called by name: a template's keywords checked and matched to common
 * variables, and their values on contract applications (the main entity's fields, fields reached
 * through the business object tree, custom keys).
 */
class HRCSKeywordMappingServiceTest {

    private static final String SERVICE = "HRCSKeywordMappingService";
    private static final String MAIN = "hlcm_contractapplybase";
    private static final String APP1 = "{\"$entity\": \"" + MAIN + "\", \"id\": 4001, \"number\": \"HT-001\", \"signdate\": \"2026-03-01\", \"contracttype\": \"1\", \"employeeid\": 5001}";
    private static final String APP2 = "{\"$entity\": \"" + MAIN + "\", \"id\": 4002, \"number\": \"HT-002\", \"signdate\": \"2026-04-15\", \"contracttype\": \"2\", \"employeeid\": 5002}";
    private static final String MAPPING = "{\"$entity\": \"hrcs_keywordmapping\", \"id\": 6001}";

    /**
     * Builds a getvalueway "1" variable row. name is raw JSON so it can be a multilingual object,
     * and relate is the id of the config node the field is reached through.
     */
    private static String variable(long id, String name, String entity, String field, long relate) {
        return "{\"id\": " + id + ", \"name\": " + name + ", \"getvalueway\": \"1\", \"entitynumber\": \"" + entity
                + "\", \"entityfield\": \"" + field + "\", \"relateentityid\": " + relate + ", \"mainentity\": \"" + MAIN + "\", \"enable\": \"1\"}";
    }

    @BeforeEach
    void data() {
        Host.reset();
        // The replaceconfig app parameter is "1" at org 0; one test reloads it as "0" to turn
        // joining off. Variable 3005 gets multilang "1" inserted by string replace, and 3007 and
        // 3008 share one name.
        Host.load("{\"bos_appparam\": [{\"id\": 1, \"app\": \"15NPDX/GJFOO\", \"org\": 0, \"number\": \"replaceconfig\", \"value\": \"1\"}],"
                + " \"bos_entityobject\": [{\"id\": \"" + MAIN + "\", \"number\": \"" + MAIN + "\"}, {\"id\": \"hrpi_employee\", \"number\": \"hrpi_employee\"}],"
                + " \"hrcs_tplvariableconfig\": [{\"id\": 2001, \"mainentity\": \"" + MAIN + "\", \"sonentity\": \"" + MAIN + "\", \"parentid\": 0},"
                + "   {\"id\": 2002, \"parententity\": \"" + MAIN + "\", \"sonentity\": \"hrpi_employee\", \"parentid\": 2001, \"isentry\": \"0\","
                + "    \"entryentity\": [{\"parentfield\": \"employeeid\", \"sonfield\": \"id\"}]}],"
                + " \"hrcs_commonvariable\": ["
                + variable(3001, "{\"zh_CN\": \"合同编号\"}", MAIN, "number", 2001) + ","
                + variable(3002, "{\"zh_CN\": \"签订日期\"}", MAIN, "signdate", 2001) + ","
                + variable(3003, "{\"zh_CN\": \"合同类型\"}", MAIN, "contracttype", 2001) + ","
                + variable(3004, "{\"zh_CN\": \"员工电话\", \"en_US\": \"Phone\"}", "hrpi_employee", "phone", 2002) + ","
                + variable(3005, "{\"zh_CN\": \"姓名\", \"en_US\": \"姓名\"}", "hrpi_employee", "name", 2002).replace("\"enable\"", "\"multilang\": \"1\", \"enable\"") + ","
                + "   {\"id\": 3006, \"name\": {\"zh_CN\": \"公司名称\"}, \"getvalueway\": \"2\", \"custkey\": \"company\", \"mainentity\": \"" + MAIN + "\", \"enable\": \"1\"},"
                + variable(3007, "{\"zh_CN\": \"部门\"}", "hrpi_employee", "dept", 2002) + ","
                + variable(3008, "{\"zh_CN\": \"部门\"}", "hrpi_employee", "dept", 2002) + "],"
                + " \"hrpi_employee\": [{\"id\": 5001, \"name\": {\"zh_CN\": \"张三\", \"en_US\": \"Zhang San\"}, \"phone\": \"138-1\"},"
                + "   {\"id\": 5002, \"name\": {\"zh_CN\": \"李四\", \"en_US\": \"Li Si\"}, \"phone\": \"138-2\"}],"
                + " \"hrcs_keywordmapping\": [{\"id\": 6001, \"formnumber\": \"" + MAIN + "\", \"contempmainid\": 7001, \"contempid\": 7002, \"entryentity\": ["
                + "   {\"wordfield\": \"${合同编号}\", \"variableid\": 3001}, {\"wordfield\": \"${签订日期}\", \"variableid\": 3002},"
                + "   {\"wordfield\": \"${合同类型}\", \"variableid\": 3003}, {\"wordfield\": \"${员工电话}\", \"variableid\": 3004},"
                + "   {\"wordfield\": \"${姓名}\", \"variableid\": 3005, \"multlang\": \"en_US\"}, {\"wordfield\": \"${公司名称}\", \"variableid\": 3006}]}]}");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> values(String apps, String custom) {
        // The arguments are the array of applications, the mapping object, the main entity number
        // and the custom-key map. The result maps each keyword to its text, plus a "muchflag"
        // entry when several applications are given.
        return (Map<String, String>) Host.call(SERVICE, "getKeyWordRepMapWithCust", "[[" + apps + "], " + MAPPING + ", \"" + MAIN + "\", " + custom + "]");
    }

    @Test
    void theKeywordsOfAnApplicationTakeTheirVariablesValues() {
        Map<String, String> values = values(APP1, "{\"company\": \"ACME\"}");
        assertEquals("HT-001", values.get("${合同编号}"));
        // signdate is formatted in Chinese year-month-day form, and contracttype "1" comes back as
        // its label "Fixed term".
        assertEquals("2026年03月01日", values.get("${签订日期}"));
        assertEquals("Fixed term", values.get("${合同类型}"));
        assertEquals("138-1", values.get("${员工电话}"));
        // Variable 3005 is multilingual and its mapping entry asks for en_US, so the English name
        // is returned.
        assertEquals("Zhang San", values.get("${姓名}"));
        // The custom key "company" is taken from the custom map passed in.
        assertEquals("ACME", values.get("${公司名称}"));
        // With a single application there is no muchflag entry.
        assertNull(values.get("muchflag"));
    }

    @Test
    void severalValuesAreJoinedOnlyWhenTheParameterSaysSo() {
        Map<String, String> joined = values(APP1 + ", " + APP2, "{}");
        // With two applications the phone values are joined with "、", a custom key missing from
        // the map gives "", and muchflag lists the keywords, starting with the first two in
        // mapping order.
        assertEquals("138-1、138-2", joined.get("${员工电话}"));
        assertEquals("", joined.get("${公司名称}"));
        assertTrue(joined.get("muchflag").startsWith("${合同编号}、${签订日期}"));
        // With replaceconfig at "0", values from several applications are left blank, and muchflag
        // has no trailing separator.
        Host.load("{\"bos_appparam\": [{\"id\": 1, \"app\": \"15NPDX/GJFOO\", \"org\": 0, \"number\": \"replaceconfig\", \"value\": \"0\"}]}");
        Map<String, String> blank = values(APP1 + ", " + APP2, "{}");
        assertEquals("", blank.get("${员工电话}"));
        assertFalse(blank.get("muchflag").endsWith("、"));
    }

    @Test
    void aKeywordWithoutVariableIsReportedAndTheMappingKept() {
        String mapping = "{\"hrcs_keywordmapping\": [{\"id\": 6001, \"formnumber\": \"" + MAIN + "\", \"contempmainid\": 7001, \"contempid\": 7002,"
                + " \"entryentity\": [{\"wordfield\": \"${合同编号}\", \"variableid\": 3001}, {\"wordfield\": \"${备注}\"}]}]}";
        Host.load(mapping);
        // On a mapping for the main entity, a keyword with no variableid throws, and the message
        // starts with that keyword.
        KDBizException error = assertThrows(KDBizException.class, () -> values(APP1, "{}"));
        assertTrue(error.getMessage().startsWith("${备注}"));
        // the unlinked keyword's error rolls the update back: the stored entry has no field yet
        assertEquals(0, Host.query("hrcs_keywordmapping", "id", "entryentity.entitynumber = '" + MAIN + "'").size());
        // a contract template's own mapping may leave a keyword unlinked: it is left out
        Host.load(mapping.replace("\"formnumber\": \"" + MAIN, "\"formnumber\": \"hlcm_contracttemplate"));
        // With formnumber hlcm_contracttemplate, the unlinked keyword is left out of the result
        // instead of throwing.
        Map<String, String> values = values(APP1, "{}");
        assertEquals("HT-001", values.get("${合同编号}"));
        assertFalse(values.containsKey("${备注}"));
    }

    /**
     * Writes a docx with one paragraph per string and stores its bytes at url in the attachment
     * file service; try-with-resources closes both the document and the stream.
     */
    private static void upload(String url, String... paragraphs) throws IOException {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : paragraphs) {
                document.createParagraph().createRun().setText(text);
            }
            document.write(out);
            FileServiceFactory.getAttachmentFileService().put(url, out.toByteArray());
        }
    }

    @Test
    void aTemplatesKeywordsAreCheckedAndOnlyDocxIsRead() throws IOException {
        // ${合同编号} appears twice, but the success words list each keyword once, in order of first
        // appearance.
        upload("tempfile/t1.docx", "甲方 ${公司名称}，合同 ${合同编号}", "再次 ${合同编号}");
        CheckVariableResp ok = (CheckVariableResp) Host.call(SERVICE, "keyWordCheck", "[\"tempfile/t1.docx\", true]");
        assertTrue(ok.getCheckResult());
        assertEquals(List.of("${公司名称}", "${合同编号}"), ok.getSuccessWords());
        // The unclosed "${公司名称" is reported as an error word, the check fails, and success words
        // come back null rather than empty.
        upload("tempfile/t2.docx", "甲方 ${公司名称 乙方 ${姓名}");
        CheckVariableResp open = (CheckVariableResp) Host.call(SERVICE, "keyWordCheck", "[\"tempfile/t2.docx\", true]");
        assertFalse(open.getCheckResult());
        assertEquals(List.of("${公司名称"), open.getErrorWords());
        assertNull(open.getSuccessWords());
        // A plain text file is not read and the call throws.
        FileServiceFactory.getAttachmentFileService().put("tempfile/t3.txt", "${合同编号}".getBytes(StandardCharsets.UTF_8));
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "keyWordCheck", "[\"tempfile/t3.txt\", true]"));
    }

    @Test
    void keywordsMatchOneEnabledVariableByAnyLanguageName() {
        // Entries come back in the order of the keywords passed.
        KeyWordMappingParam param = (KeyWordMappingParam) Host.call(SERVICE, "matchingVariable",
                "[[\"${Phone}\", \"${姓名}\", \"${部门}\", \"${未定义}\"], \"" + MAIN + "\"]");
        List<KeyWordMappingEntryParam> entries = param.getEntryParam();
        // "${Phone}" matches 3004 through its en_US name.
        assertEquals(3004L, entries.get(0).getCommonVarId());
        // the same name in two languages: Chinese is taken
        assertEquals(3005L, entries.get(1).getCommonVarId());
        assertEquals("zh_CN", entries.get(1).getLang());
        // two variables of one name, and none: not mapped
        assertNull(entries.get(2).getCommonVarId());
        assertNull(entries.get(3).getCommonVarId());
    }

    @Test
    void aSavedMappingIsFoundByVersionThenByTemplateAndDeleted() {
        // Saves two entries for main template 7001 at version 7003.
        Host.call(SERVICE, "saveContempMapping", "[{\"mainEntityNumber\": \"" + MAIN + "\", \"mainContempId\": 7001, \"contempVid\": 7003,"
                + " \"entryParam\": [{\"wordField\": \"${公司名称}\", \"commonVarId\": 3006}, {\"wordField\": \"${姓名}\", \"commonVarId\": 3005, \"lang\": \"zh_CN\"}]}]");
        KeyWordMappingParam saved = (KeyWordMappingParam) Host.call(SERVICE, "getKeyWordMapping", "[\"" + MAIN + "\", 7001, 7003]");
        assertEquals(List.of("${公司名称}", "${姓名}"), saved.getEntryParam().stream().map(KeyWordMappingEntryParam::getWordField).collect(Collectors.toList()));
        // A lookup with another entity and template id still finds the mapping through version
        // 7003.
        assertEquals(7003L, ((KeyWordMappingParam) Host.call(SERVICE, "getKeyWordMapping", "[\"other\", 1, 7003]")).getContempVid());
        // Delete returns the count 1; afterwards the lookup returns a mapping with no entries
        // rather than null.
        assertEquals(1, Host.call(SERVICE, "deleteContempMapping", "[\"" + MAIN + "\", 7001, 7003]"));
        assertTrue(((KeyWordMappingParam) Host.call(SERVICE, "getKeyWordMapping", "[\"" + MAIN + "\", 7001, 7003]")).getEntryParam().isEmpty());
    }
}
