# The scheme's message template (WarnSceneMsgEdit with WarnMsgProcessor): channels and
# languages, the field and system-parameter trees, the editors, and the texts saved with aliases.
# Run from the repository root:  ./launch 006_web/launch/schememsg.cmd
load screens-data.json
open hrcs_warnscheme pkid=5401
click maintabap warnmsgtab
click channeltab msgcenter
show
# the title editor reports new text; the save writes it back with the field aliases
event msgtitle returnMsgTitleText [工号]的试用期即将到期
click bar_save
# the main table hands back its rows (shown by name); the save runs again and stores them by alias
event maintable getAllMainTableData {"successed":true,"opKey":"save","dataSource":[{"titleline":"姓名","dataline":"姓名 | 人员","seqrule":"1"}]}
query hrcs_warnmsgconf channel,localeid,msgtitle,msgmain
query hrcs_warnmsgtable channel,titleline,dataline,fieldseq
# an empty title is refused at the save button
set msgtitlehide ""
click bar_save
