# Rule match of dynamic-permission schemes (PermRuleMatchService), as the scheme match calls it:
# scheme id -> condition JSON, business object id -> its rows (keyed by rule-parameter id),
# rule-parameter id -> rule parameter. Operators come from hrcs_dynaruleoperator (enabled, audited).
load permrule-data.json
query hrcs_dynaruleoperator number,status,parserclass
# scheme 9: org equals 5001 and kind in (2,3); scheme 10: code contains "01" or code is empty
# objects 7 and 8 (7 has several orgs), object 11 has no code
call PermRuleMatchService matchRule [{"conditionMap": {"9": "{\"conditionExpressStr\":\"T01 and T02\",\"conditionList\":[{\"param\":\"101\",\"operators\":\"equals\",\"value\":\"5001\",\"displayParam\":\"Org\"},{\"param\":\"102\",\"operators\":\"in\",\"value\":\"2,3\",\"displayParam\":\"Kind\"}]}", "10": "{\"conditionExpressStr\":\"T01 or T02\",\"conditionList\":[{\"param\":\"103\",\"operators\":\"containsub\",\"value\":\"01\",\"displayParam\":\"Code\"},{\"param\":\"103\",\"operators\":\"null\",\"value\":\"\",\"displayParam\":\"Code empty\"}]}"}, "bizDataMap": {"7": [{"101": [5001, 5003], "102": "1,2", "103": "0101"}], "8": [{"101": 5002, "102": "3", "103": "02"}], "11": [{"101": 5001, "102": "3", "103": null}]}, "ruleParamMap": {"101": {"$entity": "hrcs_dynaruleparam", "id": 101, "datatype": "org"}, "102": {"$entity": "hrcs_dynaruleparam", "id": 102, "datatype": "enum"}, "103": {"$entity": "hrcs_dynaruleparam", "id": 103, "datatype": "text"}}}]
# a harmless mistake: "notin" is only saved, not audited, so its condition never holds
call PermRuleMatchService matchRule [{"conditionMap": {"12": "{\"conditionExpressStr\":\"T01\",\"conditionList\":[{\"param\":\"102\",\"operators\":\"notin\",\"value\":\"9\",\"displayParam\":\"Kind\"}]}"}, "bizDataMap": {"7": [{"102": "1"}]}, "ruleParamMap": {"102": {"$entity": "hrcs_dynaruleparam", "id": 102, "datatype": "enum"}}}]
