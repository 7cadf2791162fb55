# The e-sign provider's callbacks, with the provider stand-in running on this machine.
task FddServer port=18765 data=001_bussiness/launch/fdd-state.json
load esign-data.json
# seal 131's verification succeeded at the provider (its callback record matches verifyId 77 / S-1)
call kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackEvent sealVerify ["{\"verifyId\":77,\"createSerialNo\":\"S-1\",\"sealId\":9100}", "SEAL_VERIFY_SUCCESSED"]
# another event type is only acknowledged
call kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackEvent sealVerify ["{\"verifyId\":78}", "CORP_AUTHORIZE"]
query hrcs_esigncoseal id,sealid,thirdauditstatus
# the person signs, the company refuses, then the whole task is finished
call kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackEvent signTaskSigned ["{\"transReferenceId\":\"C-1\",\"actorId\":\"person\"}"]
call kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackEvent signTaskSignFailed ["{\"transReferenceId\":\"C-1\",\"actorId\":\"corp\",\"signFailedReason\":\"seal expired\"}"]
query hrcs_signflow number,signstatus,entryentityperson.personsignstatus,entryentityorg.orgsignstatus,entryentityorg.orgmsg
call kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackEvent signTaskSignFinished ["{\"transReferenceId\":\"C-1\"}"]
# a harmless mistake: a callback for a contract nobody knows changes nothing
call kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackEvent signTaskSigned ["{\"transReferenceId\":\"C-404\",\"actorId\":\"person\"}"]
query hrcs_signflow number,signstatus
