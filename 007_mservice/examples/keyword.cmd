# HRCSKeywordMappingService: the keywords (${...}) of an e-contract template mapped to common
# variables, and their values on contract applications, as the contract app calls it.
# Common variables: contract number, signing date (mask yyyy年MM月dd日), contract type (combo) on the
# application; employee phone and name (multi-language) on hrpi_employee, reached from the
# application through the business object tree (employeeid = id); the company name, a custom key.
load keyword-data.json
# The template file the user uploads, checked for its keywords; then one saved as plain text (a
# harmless mistake: the error the code builds), and one whose keyword is left open.
upload tempfile/1/keyword-template.docx keyword-template.docx
call HRCSKeywordMappingService keyWordCheck ["tempfile/1/keyword-template.docx", true]
upload tempfile/2/keyword-template.txt keyword-template.txt
call HRCSKeywordMappingService keyWordCheck ["tempfile/2/keyword-template.txt", true]
upload tempfile/3/keyword-template-open.docx keyword-template-open.docx
call HRCSKeywordMappingService keyWordCheck ["tempfile/3/keyword-template-open.docx", true]
# The keywords matched to enabled common variables by name (any language; ${未定义} matches none).
call HRCSKeywordMappingService matchingVariable [["${合同编号}", "${签订日期}", "${员工电话}", "${员工姓名}", "${公司名称}", "${未定义}"], "hlcm_contractapplybase"]
# The mapping saved for template version 1900000007003, read back, and checked (no keyword without a field).
call HRCSKeywordMappingService saveContempMapping [{"mainEntityNumber": "hlcm_contractapplybase", "mainContempId": 1900000007001, "contempVid": 1900000007003, "entryParam": [{"wordField": "${合同编号}", "commonVarId": 1900000003001}, {"wordField": "${员工姓名}", "commonVarId": 1900000003005, "lang": "zh_CN"}, {"wordField": "${公司名称}", "commonVarId": 1900000003006}]}]
call HRCSKeywordMappingService getKeyWordMapping ["hlcm_contractapplybase", 1900000007001, 1900000007003]
call HRCSKeywordMappingService checkKeywordMapping ["hlcm_contractapplybase", 1900000007003]
# The values of template version 1900000007002's keywords on one application (HT-001), the custom
# key given by the caller: the date in its field's mask, the combo's text, the name in English.
call HRCSKeywordMappingService getKeyWordRepMapWithCust [[{"$entity": "hlcm_contractapplybase", "id": 1900000004001, "number": "HT-001", "signdate": "2026-03-01", "contracttype": "1", "salary": 8000.5, "employeeid": 1900000005001}], {"$entity": "hrcs_keywordmapping", "id": 1900000006001}, "hlcm_contractapplybase", {"company": "ACME Ltd"}]
query hrcs_keywordmapping contempid,entryentity.wordfield,entryentity.entitynumber,entryentity.entityfield,entryentity.iscustomize,entryentity.customizekey contempid = 1900000007002
# Two applications at once: each keyword gathers both values, joined (parameter replaceconfig = 1),
# and "muchflag" names the keywords with more than one value.
call HRCSKeywordMappingService getKeyWordRepMapWithCust [[{"$entity": "hlcm_contractapplybase", "id": 1900000004001, "number": "HT-001", "signdate": "2026-03-01", "contracttype": "1", "employeeid": 1900000005001}, {"$entity": "hlcm_contractapplybase", "id": 1900000004002, "number": "HT-002", "signdate": "2026-04-15", "contracttype": "2", "employeeid": 1900000005002}], {"$entity": "hrcs_keywordmapping", "id": 1900000006001}, "hlcm_contractapplybase", {}]
# The mapping of version 1900000007003 deleted; reading it again finds nothing.
call HRCSKeywordMappingService deleteContempMapping ["hlcm_contractapplybase", 1900000007001, 1900000007003]
call HRCSKeywordMappingService getKeyWordMapping ["hlcm_contractapplybase", 1900000007001, 1900000007003]
# A new template version copied from version 1900000007002 with the keywords its file now has: the
# kept keyword's row copied (new ids), the new keyword added without a field, the dropped ones left out.
call HRCSKeywordMappingService copyKeywordMappingFromOldToNew [["${合同编号}", "${试用期}"], "hlcm_contractapplybase", 1900000007002, 1900000007004]
call HRCSKeywordMappingService selectKeywordMapping ["hlcm_contractapplybase", 1900000007004]
call HRCSKeywordMappingService checkKeywordMapping ["hlcm_contractapplybase", 1900000007004]
