# 007's permission-management and label services, called by name as another app would.  From the repository root:
#   ./launch 007_mservice/examples/permlabel.cmd
load permlabel-data.json
#
# label policies of a scene, and of one policy; a missing scene number is refused (417)
call HRCSLabelService listPoliciesByScene [{"bizApp": "hrcs", "sceneNumber": "SCN_EMP"}]
call HRCSLabelService listPoliciesByScene [{"bizApp": "hrpi", "sceneNumber": "SCN_EMP"}]
call HRCSLabelService getLabelPolicyConfig [7401]
call HRCSLabelService listPoliciesByScene [{"bizApp": "hrcs"}]
call HRCSLabelService listPoliciesByScene [{"bizApp": "hrcs", "sceneNumber": "SCN_EMP", "policyIds": "7401"}]
#
# a user's role taken away; an unknown user and role are reported
call HRCSPermManageService deleteUserRole [7501, "ROLE_HR"]
query perm_userrole id,user.id,role.id
query hrcs_userrolerelat id
query hrcs_userrole id
call HRCSPermManageService deleteUserRole [9999, "NO_ROLE"]
