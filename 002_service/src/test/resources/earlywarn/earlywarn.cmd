# Early-warning engine: a scheme on a scene made by hand, run by the scheduled task.
# Run from the repository root:  ./launch 002_service/src/test/resources/earlywarn/earlywarn.cmd
load earlywarn-data.json
# the people the scene looks at; two are still on probation
query hrpi_person number,name,status
# scheme 5401: status = probation -> one message to the two fixed receivers (11 listed twice)
task EarlyWarningTask warnSchemeId=5401 warnSceneId=5301
query hrcs_earlywarn_log warnscheme.number,exectype,execstatus,entryentity.execstep,entryentity.result warnscheme.id = 5401
query msg_message id,title,receivers,notifytype,content
# scheme 5402: status = retired matches nobody -> no message, the run is logged as failed
task EarlyWarningTask warnSchemeId=5402 warnSceneId=5301
query hrcs_earlywarn_log warnscheme.number,exectype,execstatus,entryentity.result warnscheme.id = 5402
query msg_message id,title
# a harmless mistake the task checks for: no scene id -> nothing runs, nothing is logged
task EarlyWarningTask warnSchemeId=5401
query hrcs_earlywarn_log id,warnscheme.number,execstatus
