# A data rule's change written to the permission log and handled (DataRuleLogServiceHelper, then
# PermLogService hands the log to its type's handler, DataRuleModifyLogHandler). The data rule DR001
# (dept.number = 'D01' on hrpi_person) is role R1's rule for the permission item P_VIEW and its
# base-data rule for the field dept; user 1101 holds R1 as the role gives it, user 1102 with its own
# rules (DR001 again), user 1103 holds R2, whose rule is DR002 only.
load permlogdatarule-data.json
# Before the change, as the data rule screen reads it: the rule's condition only.
call kd.hr.hrcs.bussiness.servicehelper.perm.log.DataRuleLogServiceHelper getDataRuleLogModel [1800000000801, true]
# The screen changes the condition to dept.number in ('D01', 'D03') and saves it.
load permlogdatarule-rule.json
# Has the condition changed? Once with the same condition, once with the old and the new one, and
# once with no condition before (a harmless mistake: an empty condition counts as 1 = 1).
call kd.hr.hrcs.bussiness.servicehelper.perm.log.DataRuleLogServiceHelper compareFilterControls ["hrpi_person", "{\"filterRow\": [{\"fieldName\": \"dept.number\", \"compareType\": \"=\", \"value\": [\"D01\"]}]}", "{\"filterRow\": [{\"fieldName\": \"dept.number\", \"compareType\": \"=\", \"value\": [\"D01\"]}]}"]
call kd.hr.hrcs.bussiness.servicehelper.perm.log.DataRuleLogServiceHelper compareFilterControls ["hrpi_person", "{\"filterRow\": [{\"fieldName\": \"dept.number\", \"compareType\": \"=\", \"value\": [\"D01\"]}]}", "{\"filterRow\": [{\"fieldName\": \"dept.number\", \"compareType\": \"in\", \"value\": [\"D01\", \"D03\"]}]}"]
call kd.hr.hrcs.bussiness.servicehelper.perm.log.DataRuleLogServiceHelper compareFilterControls ["hrpi_person", "", "{\"filterRow\": [{\"fieldName\": \"dept.number\", \"compareType\": \"in\", \"value\": [\"D01\", \"D03\"]}]}"]
# After the change: the condition, the roles whose rules use DR001 (R1 for P_VIEW, and for the field
# dept) and the users it reaches (1102 through its own rule, 1101 through R1's); not R2 or 1103.
call kd.hr.hrcs.bussiness.servicehelper.perm.log.DataRuleLogServiceHelper getDataRuleLogModel [1800000000801, false]
# The screen logs the change: the after model with the before model in it (log type 3015).
call kd.hr.hrcs.bussiness.servicehelper.perm.log.DataRuleLogServiceHelper dataRuleLogInit ["modify", {"dataRuleId": 1800000000801, "entityName": "Person", "fieldModelList": [{"propName": "条件规则设置", "propNum": "ruleSet", "val": "dept.number in ('D01','D03')"}], "affectDataRuleRoleList": [{"app": "41", "entityType": "hrpi_person", "permItem": "P_VIEW", "roleName": "Payroll clerk", "roleNum": "R1", "roleNumDisplay": "HR01"}], "affectBDDataRuleRoleList": [{"app": "41", "entityType": "hrpi_person", "field": "dept", "roleName": "Payroll clerk", "roleNum": "R1", "roleNumDisplay": "HR01"}], "affectRoleAssignList": [{"app": "41", "customEnable": "1", "entityType": "hrpi_person", "intersection": "0", "permFile": 1202, "permFileOrgName": "Head office", "permFileOrgNum": "ORG01", "permItem": "P_VIEW", "relateId": 1602, "role": "R1", "roleName": "Payroll clerk", "roleNum": "HR01"}, {"app": "41", "customEnable": "0", "entityType": "hrpi_person", "intersection": "0", "permFile": 1201, "permFileOrgName": "Head office", "permFileOrgNum": "ORG01", "permItem": "P_VIEW", "relateId": 1601, "role": "R1", "roleName": "Payroll clerk", "roleNum": "HR01"}], "beforeDataRuleModel": {"dataRuleId": 1800000000801, "entityName": "Person", "fieldModelList": [{"propName": "条件规则设置", "propNum": "ruleSet", "val": "dept.number = 'D01'"}]}}]
# A change logged for a data rule that does not exist (a harmless mistake): an error is logged, no log row.
call kd.hr.hrcs.bussiness.servicehelper.perm.log.DataRuleLogServiceHelper dataRuleLogInit ["modify", {"dataRuleId": 1800000000999, "entityName": "Person", "fieldModelList": []}]
query hrcs_permlog id,logtype.number,datarulenumber,datarulename,entitytype.number,opbtnname,opentitytype,hashandle
# The permission-log message (msgcontent: {"permLogId": [1800000000808]}, Base64-serialized) consumed:
# the log's type handler fills in the changed condition, the roles and the users reached.
call kd.hr.hrcs.bussiness.service.perm.log.PermLogService consumerDyPermLog [{"$entity": "hrcs_msgcenterconsume", "msgcenterbo": 78, "msgsubno": "S2", "msgbusinesstype": 5, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAJcGVybUxvZ0lkc3IAE2phdmEudXRpbC5BcnJheUxpc3R4gdIdmcdhnQMAAUkABHNpemV4cAAAAAF3BAAAAAFzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAABoxhcUyh4eA=="}]
query hrcs_permlog datarulenumber,hashandle,influusernumber,description
query hrcs_permlog baseinfoentry.baseinfo_changefield,baseinfoentry.baseinfo_beforedata,baseinfoentry.baseinfo_afterdata,baseinfoentry.baseinfo_description
query hrcs_permlog influroleentry.influrole_influtype,influroleentry.influrole_rolenumber,influroleentry.influrole_rolename,influroleentry.influrole_permitem,influroleentry.influrole_propkey
query hrcs_permlog influuserentry.influuser_role,influuserentry.influuser_permfile,influuserentry.influuser_dataproperty,influuserentry.influuser_fileorgname
query hrcs_msgconsume msgcenter,msgsubno,handlestatus,consumemsg
