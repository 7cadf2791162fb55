# A permission-log message, as the message centre hands it to its consumer (HRCSPermLogService in
# 007 passes it on to PermLogService.consumerDyPermLog). PermLogService loads the logs named in it
# (msgcontent: a Base64-serialized map {"permLogId": [501, 502, 503]}) and calls each log type's
# handler (hrcs_permlogtype.handlerclass), which fills in the log; the consumption is then answered.
load permlogmsg-data.json
query hrcs_permlog number,logtype.number,hashandle,rolenumber
# L3's type names a handler class that does not exist (a harmless mistake): it is skipped
call kd.hr.hrcs.bussiness.service.perm.log.PermLogService consumerDyPermLog [{"$entity": "hrcs_msgcenterconsume", "msgcenterbo": 77, "msgsubno": "S1", "msgbusinesstype": 5, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAJcGVybUxvZ0lkc3IAE2phdmEudXRpbC5BcnJheUxpc3R4gdIdmcdhnQMAAUkABHNpemV4cAAAAAN3BAAAAANzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAAfVzcQB+AAUAAAAAAAAB9nNxAH4ABQAAAAAAAAH3eHg="}]
query hrcs_permlog number,hashandle,rolenumber,rolename,description
query hrcs_permlog number,baseinfoentry.baseinfo_changefield,baseinfoentry.baseinfo_beforedata,baseinfoentry.baseinfo_afterdata,baseinfoentry.baseinfo_description
query hrcs_msgconsume msgcenter,msgsubno,handlestatus,consumemsg
