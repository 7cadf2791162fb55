# 007's micro-services called by name as another app would.  Run from the repository root:
#   ./launch 007_mservice/examples/mservice.cmd
#
# label value providers, called by class name as the label engine calls them (personnel tables in H2)
sql hrpi-workexp.sql
call kd.hr.hrcs.mservice.LabelMultiIndustryService findMatchPks ["hrpi_employee", null, null, [11,12,13,14]]
call kd.hr.hrcs.mservice.LabelOverseasService findMatchPks ["hrpi_employee", null, null, [11,12,13,14]]
call kd.hr.hrcs.mservice.LabelOverseasService getLabelValues ["hrpi_employee", null, null, [11,12,13,14]]
call kd.hr.hrcs.mservice.LabelDemoService findMatchPks ["hrpi_employee", null, null, [1,2,3,4,5,6,7,8,9,10,11]]
call kd.hr.hrcs.mservice.LabelDemoService getLabelValues ["hrpi_employee", null, null, [11,14]]
# a provider that always fails
call kd.hr.hrcs.mservice.LabelErrorService findMatchPks ["hrpi_employee", null, null, [11]]
#
# dynamic-form field control records, by the id of their entity type
load formctrl-data.json
call HRCSDynamicFormControlService get ["101"]
call HRCSDynamicFormControlService batchGetForMap [["101","102"]]
call HRCSDynamicFormControlService save [{"$entity":"hrcs_dynaformctrl","entitytype":102,"entryentity":[{"propkey":"dept","propname":"Department","bdtype":103}]}]
call HRCSDynamicFormControlService remove ["101"]
query hrcs_dynaformctrl id,entitytype.number,entryentity.propkey
#
# import/export version: new while no switch-registry row names the entity
call HRCSHiesVersionService getVersion []
#
# HRCS service: message-centre and task-centre demo consumers, custom variable, prompts of a page's controls
load hrcs-data.json
call HRCSService test [{"$entity":"hrcs_msgcentertest","number":"MSG-001","name":"Leave approved","msgsubno":"SUB-9"}]
call HRCSService testTask [{"$entity":"hrcs_msg","number":"T-","msgsubno":"SUB-9","msgapp":"3001","msgcloud":"2001"}]
query hrcs_taskdemo number,batchno,bizappid.number,taskstatus,parent.fbasedataid.number
call HRCSService testDiyVar ["1"]
call HRCSService testDiyVar ["2"]
call HRCSService promptServiceHelper ["hrcs_leavebill", "days"]
call HRCSService queryPromptForString ["hrcs_leavebill", "days", {"$entity": "hrcs_leavebill", "name": "Ann"}]
call HRCSService getContentAndHtml [801]
call HRCSService getContent [999]
#
# formula functions an app may use
load function-data.json
sql function-scope.sql
call HRCSFunctionService getFunctionArrayByAppNumber ["hrcs"]
call HRCSFunctionService getFunctionTreeItemByAppNumber ["hrcs", ["SCOPED"], null]
#
# message centre: publishers, subscribers, messages, consumption, group order
load msg-data.json
call HRCSMsgService saveMsgPublisher [{"number": "PUB_EMP", "name": "Employee publisher", "actionId": 5101}, false]
call HRCSMsgService saveMsgPublisher [{"number": "PUB_EMP", "name": "again"}, false]
call HRCSMsgService saveMsgSubscriberList [[{"msgSubNo": "SUB_PERM", "msgPublisherNo": "PUB_EMP", "consumerService": "IHRCSMsgConsumerService", "consumerMethod": "consumerDyPerm"}, {"msgSubNo": "SUB_LOG", "msgPublisherNo": "PUB_EMP", "consumerService": "HRCSPermLogService", "consumerMethod": "consumerSaveMsg"}]]
call HRCSMsgService getSimplePubAndSubInfo ["PUB_EMP"]
call HRCSMsgService sendMsgToMsgCenter [{"$entity": "hrcs_msgcenter", "number": "MSG-1", "action": 5101, "groupnum": "G1", "createtime": "2026-12-01 10:00:00", "xmldesc": "<msg/>"}]
call HRCSMsgService sendMsgToMsgCenter [{"$entity": "hrcs_msgcenter", "number": "MSG-2", "action": 5101, "groupnum": "G1", "createtime": "2026-12-01 11:00:00"}]
call HRCSMsgService validateMsgIsDuplicate [["number = 'MSG-1'"]]
call HRCSMsgService getDataBySub [5201, "dept = 'Sales'", "number desc"]
#
# permission-log consumer: role-enable logs 6101, 6102 go to their type's handler, which describes their role;
# an unreadable message is reported failed
load permlog-data.json
call HRCSPermLogService consumerSaveMsg [{"$entity": "hrcs_msgprobo", "msgcenterbo": 6201, "msgsubno": "SUB_LOG", "msgbusinesstype": 1, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAJcGVybUxvZ0lkc3IAE2phdmEudXRpbC5BcnJheUxpc3R4gdIdmcdhnQMAAUkABHNpemV4cAAAAAJ3BAAAAAJzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAF9VzcQB+AAUAAAAAAAAX1nh4"}]
call HRCSPermLogService consumerSaveMsg [{"$entity": "hrcs_msgprobo", "msgcenterbo": 6202, "msgsubno": "SUB_LOG", "msgbusinesstype": 1, "msgcontent": "not base64"}]
query hrcs_permlog number,description,hashandle
query hrcs_msgconsume msgcenter.number,msgsubno,handlestatus,consumemsg
