# 007's e-sign and e-contract services.  Run from the repository root:  ./launch 007_mservice/examples/esign.cmd
# the e-sign provider's server stand-in, on this machine (its apps are loaded by the tests; here it refuses the token)
call standin.esign.FddServer start [18731]
load esign-data.json
call HRCSESignService contSubjectExists [100001]
call HRCSESignService contSubjectExists [100002]
call HRCSESignService contSubjectExists [999]
call HRCSESignService isUploadSignatureNew [{"fiorg": 100001, "lawEntityId": 7101, "templateId": 7401}]
call HRCSESignService isUploadSignatureNew [{"fiorg": 100001, "lawEntityId": 7101, "templateId": 7402}]
call HRCSESignService getPrevAndDown [100001, "C-2026-001"]
call HRCSESignService getPrevAndDown [999, "C-2026-001"]
call HRCSESignService cancel [100001, "C-2026-001"]
#
# the e-contract service with the cloud sign service online (provider fddcloud enabled)
load econtract-data.json
call standin.econtract.CloudSignServer addSubject [100001, true]
call standin.econtract.CloudSignServer addSubject [100002, false]
call HRCSEContractService contSubjectExists [100001]
call HRCSEContractService isUploadSignature [100002]
call HRCSEContractService toSign [{"fiorg": 100001, "name": "Ann", "identity": "ID-1", "mobile": "139", "templateId": 7401, "templateTypeId": 1}]
call HRCSEContractService toSign [{"fiorg": 100003, "name": "Bob", "identity": "ID-2", "mobile": "138"}]
call HRCSEContractService getHandSignUrl ["KDC000001", {"fiorg": 100001, "name": "Ann", "identity": "ID-1", "mobile": "139"}]
call HRCSEContractService sign [100001, 1, "KDC000001"]
call HRCSEContractService contractSignStatus [100001, "KDC000001"]
call HRCSEContractService getPrevAndDown [100001, "KDC000001"]
call HRCSEContractService getAuthStatus [{"fiorg": 100001, "name": "Ann", "identity": "ID-1", "mobile": "139"}]
call HRCSEContractService isKDCloudSign ["C-FDD-1"]
call HRCSEContractService cancel [100001, "KDC000001"]
call HRCSEContractService cancel [100001, "KDC000001"]
