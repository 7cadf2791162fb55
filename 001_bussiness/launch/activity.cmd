# Activity tasks: consent, reject and terminate, on the workflow stand-in (wf_task / wf_hicomment).
load activity-data.json
call kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper consent [601, 1, "fine"]
call kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper reject [602, 1, "redo"]
# a harmless mistake: user 1 is not the handler of 603, so it may not consent (the scheme checks handlers)
call kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper consent [603, 1, "fine"]
call kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper terminate [603, 1, "stop"]
# terminating a consented task is refused: it is not running any more
call kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper terminate [601, 1, "stop"]
query hrcs_activityins id,taskstatus,wfcurtaskid
query hrcs_actassignrec activityins,assigntype,description
query wf_task id,participants
query wf_hicomment taskid,decision,message
query hrcs_activitynodelog pretaskstatus,taskstatus,event
