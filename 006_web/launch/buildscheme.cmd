# End to end: the screens build an object template, a scene and a scheme; then 002_service's
# EarlyWarningTask runs the scheme. Run from the repository root:  ./launch 006_web/launch/buildscheme.cmd
load buildscheme-data.json
# 1. the object template (WarnObjectTplEdit with its processors): number, name and description, then the
#    field step's canvas gets the entity hrpi_person and hands back the fields chosen on it
open hrcs_warnobjtpl
set number tpl_probation
set name 试用期人员
set description 试用期人员对象
click nextstep
# a harmless mistake: the entity is on the canvas but no field is chosen -> refused, the step stays
event customcontrolap getAllData {"entityNodes":[{"entityNumber":"hrpi_person","entityAlias":"hrpi_person","type":"main","longNumber":"0"}],"fieldNodes":[],"calFields":[],"operate":"nextStep"}
event customcontrolap getAllData {"entityNodes":[{"entityNumber":"hrpi_person","entityAlias":"hrpi_person","type":"main","longNumber":"0"}],"fieldNodes":[{"name":{"zh_CN":"工号"},"fieldAlias":"hrpi_person.number","fieldPath":"number","entityNumber":"hrpi_person","valueType":"string","field":true,"selected":true},{"name":{"zh_CN":"姓名"},"fieldAlias":"hrpi_person.name","fieldPath":"name","entityNumber":"hrpi_person","valueType":"string","field":true,"selected":true},{"name":{"zh_CN":"用工状态"},"fieldAlias":"hrpi_person.status","fieldPath":"status","entityNumber":"hrpi_person","valueType":"string","field":true,"selected":true},{"name":{"zh_CN":"用户"},"fieldAlias":"hrpi_person.user.id","fieldPath":"user.id","entityNumber":"hrpi_person","valueType":"long","field":true,"selected":true}],"calFields":[],"operate":"nextStep"}
# the data preview: the template's (multi-language) name keys the preview job
do previewdata
close
# the save stores the canvas it is handed: the entity and the chosen fields, for the template just saved
do save
query hrcs_warnobjtpl number,name,description
query hrcs_warnscenejoinentity source,entitynumber,type
query hrcs_warnscenequeryfield source,fieldalias,controltype
close
# 2. the scene (WarnSceneEdit over WarnSceneCommonEdit): the template's fields fill the page cache and
#    the data filter; a harmless mistake: the next step without a description is refused
open hrcs_warnscene
set number scene_probation
set name 试用期预警
click warnobjtpl
select 0
close
click nextstep
set description 试用期员工
click nextstep
# the common condition the scheme's base condition draws on (the condition control writes this field)
set commoncondition '[{"ruleValue":"hrpi_person.status","ruleValueUnique":"c_status","name":{"zh_CN":"用工状态"},"operator":"EQUAL","source":"warnObject","valueType":"string","mustInput":true}]'
# a related party of the scene: the person warned about
newrow entryentity_rc
set createmode 0 0
set relationname self 0
set relationnamedisplay 员工本人 0
set compareid 9001 0
set rcdescription 预警人员自己 0
# a harmless mistake: the common condition has no description -> the save is refused
do save
set commoncondition '[{"ruleValue":"hrpi_person.status","ruleValueUnique":"c_status","name":{"zh_CN":"用工状态"},"description":{"zh_CN":"员工的用工状态"},"operator":"EQUAL","source":"warnObject","valueType":"string","mustInput":true}]'
do save
query hrcs_warnscene number,name,warnobjtpl.number,description,owner.name,entryentity_rc.relationnamedisplay
close
# 3. the scheme (WarnSceneMsgEdit, WarnSchemeAdFilter*): scene, condition, period and fixed receivers
open hrcs_warnscheme
set number scheme_probation
set name 试用期员工提醒
click warnscene
select 0
close
set basecondition '{"baseConditionBos":[{"ruleValue":"hrpi_person.status","ruleValueUnique":"c_status","name":{"zh_CN":"用工状态"},"operator":"EQUAL","selectValue":"probation","source":"warnObject","valueType":"string","complexType":"normal","controlType":"TextField","mustInput":true}],"logicExpressList":[{"name":"T01"}],"logicExpressStr":"T01"}'
set startdate 2026-01-01
set enddate 2026-12-31
set repeatperiod 0
set monitortime 9
newrow rcfixentryentity
set rcfixuser 11 0
newrow rcfixentryentity
set rcfixuser 12 1
# the receivers page opened from the scheme lists the scene's related parties
open hrcs_warnscenereceiver child=true
click entryentity_rc 0
click btnok
# the message template: channel, title, body and closing text, then the table's columns
click maintabap warnmsgtab
click channeltab msgcenter
event msgtitle returnMsgTitleText 试用期提醒：共[预警总数]人
event msgmain returnMsgMainText [接收人姓名]，以下员工仍在试用期：[姓名]
event msgcontent returnMsgContentText 人力资源部 [系统日期]
click bar_save
event maintable getAllMainTableData {"successed":true,"opKey":"save","dataSource":[{"titleline":"工号","dataline":"工号 | 人员","seqrule":"1"},{"titleline":"姓名","dataline":"姓名 | 人员","seqrule":"2"}]}
query hrcs_warnscheme number,name,warnscene.number,startdate,enddate,rcfixentryentity.rcfixuser.name
query hrcs_warnmsgconf sourceid,channel,localeid,msgtitle,msgmain,msgconclusion
query hrcs_warnmsgtable sourceid,titleline,dataline,fieldseq
close
# 4. 002_service's EarlyWarningTask runs the scheme with the ids its job would carry (the scheme's and its scene's)
query hrcs_warnscheme id,number,warnscene.id
task EarlyWarningTask warnSchemeId:='{"$idOf":"hrcs_warnscheme","number":"scheme_probation"}' warnSceneId:='{"$idOf":"hrcs_warnscene","number":"scene_probation"}'
query hrcs_earlywarn_log warnscheme.number,warnscene.number,execstatus,starttime
query msg_message title,receivers,notifytype,content
# a harmless mistake the task checks for: no scene id -> nothing runs, no second run is logged
task EarlyWarningTask warnSchemeId:='{"$idOf":"hrcs_warnscheme","number":"scheme_probation"}'
query hrcs_earlywarn_log warnscheme.number,execstatus
# the run in the early-warning log list (EarlyWarnLogListPlugin); its link opens the run's log
open hrcs_earlywarn_loglist
click billlistap 0 warnscheme.name
