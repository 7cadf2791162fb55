# 007's data-permission services, called by name as a business app would. Run from the repository root:
#   ./launch 007_mservice/examples/dataperm.cmd
# Users: 11 holds role R_SALES (admin org SALES with its sub-orgs), 12 holds R_PLANT (org PLANT, skill JAVA),
# 13 holds no role. Bills 801 (SALES-N, JAVA), 802 (PLANT, JAVA), 803 (PLANT, WELD), 804 (HQ).
load dataperm-data.json
sql dataperm.sql
#
# HRCSDataPermissionService: the data rule of the bill, per user, by app number or id
call HRCSDataPermissionService getDataRule [11, "hrtest", "hrcs_permtestbill", "4715", {}]
call HRCSDataPermissionService getDataRule [12, "1501", "hrcs_permtestbill", "4715", null]
call HRCSDataPermissionService getDataRule [13, "1501", "hrcs_permtestbill", "4715", {}]
call HRCSDataPermissionService getDataRule [12, "1501", "hrcs_permtestbill", "4715", {"dataPermHasAll": true}]
call HRCSDataPermissionService getDataRuleScript [11, "1501", "hrcs_permtestbill", "4715", {}]
call HRCSDataPermissionService getDataRuleScript [12, "1501", "hrcs_permtestbill", "4715", {}]
# which of the bills asked about each user may see (999 does not exist: allowed)
call HRCSDataPermissionService matchDataRule [11, "1501", "hrcs_permtestbill", "4715", ["id in (801, 802, 803, 804, 999)"], {}]
call HRCSDataPermissionService matchDataRule [12, "1501", "hrcs_permtestbill", "4715", ["id in (801, 802, 803, 804, 999)"], {}]
# the admin orgs each user may pick in the bill's org field
call HRCSDataPermissionService getDataRuleForBdProp [11, "1501", "hrcs_permtestbill", "adminorg.number", "4715", {}]
call HRCSDataPermissionService getDataRuleForBdProp [12, "1501", "hrcs_permtestbill", "adminorg", "4715", {}]
call HRCSDataPermissionService getFieldControlRule [12, 0, "1501", "hrcs_permtestbill", {}]
call HRCSDataPermissionService getFieldRulesSum [11, "1501", "hrcs_permtestbill"]
call HRCSDataPermissionService getMulBdPropKeysByHasSetDataRule [12, "1501", "hrcs_permtestbill", {}]
call HRCSDataPermissionService getMulBdPropKeysByHasSetDataRule [11, "1501", "hrcs_permtestbill", {}]
# mistakes: an org base data the set-up exempts; no field key; "isLookUp" given as text (the check casts it)
call HRCSDataPermissionService getDataRule [11, "1501", "haos_adminorghr", "4715", {}]
call HRCSDataPermissionService getDataRuleForBdProp [11, "1501", "hrcs_permtestbill", "", "4715", {}]
call HRCSDataPermissionService getDataRule [11, "1501", "hrcs_permtestbill", "4715", {"isLookUp": "yes"}]
#
# HRCSBizDataPermissionService: admin orgs, org teams, dimension values, bills and users per role
call HRCSBizDataPermissionService getAuthorizedAdminOrgSet [11, "1501", "hrcs_permtestbill", "4715", "adminorg"]
call HRCSBizDataPermissionService getAuthorizedAdminOrgSet [12, "1501", "hrcs_permtestbill", "4715", "adminorg"]
call HRCSBizDataPermissionService getAuthorizedAdminOrgSet [13, "1501", "hrcs_permtestbill", "4715", "adminorg"]
call HRCSBizDataPermissionService getAuthorizedAdminOrgsWithSub [11, "1501", "hrcs_permtestbill", "4715", "adminorg"]
call HRCSBizDataPermissionService getAuthorizedOrgTeams [12, "1501", "hrcs_permtestbill", "4715", "adminorg"]
call HRCSBizDataPermissionService getUserStructProjects [11, "1501", "hrcs_permtestbill", "4715", "adminorg", null]
call HRCSBizDataPermissionService getEntityDimValue [12, "1501", "hrcs_permtestbill", "4715", "skill"]
call HRCSBizDataPermissionService getEntityDimValueWithSub [11, "1501", "hrcs_permtestbill", "4715", "adminorgteam"]
call HRCSBizDataPermissionService getAuthorizedDataRangeLong [11, "1501", "hrcs_permtestbill", "4715"]
call HRCSBizDataPermissionService getAuthorizedDataRangeLong [12, "1501", "hrcs_permtestbill", "4715"]
call HRCSBizDataPermissionService getDataRule [12, "1501", "hrcs_permtestbill", "4715", {"isLookUp": true}]
call HRCSBizDataPermissionService getAuthorizedF7RangeLong [11, "1501", "hrcs_permtestbill", "4715", "adminorg"]
call HRCSBizDataPermissionService getAllAdminOrgs [true]
call HRCSBizDataPermissionService hasDataPermByPropValues [11, "1501", "hrcs_permtestbill", "4715", {"adminorg": 103}]
call HRCSBizDataPermissionService hasDataPermByPropValues [12, "1501", "hrcs_permtestbill", "4715", {"adminorg": 104, "skills": 701}]
call HRCSBizDataPermissionService hasDataPermByPropValues [12, "1501", "hrcs_permtestbill", "4715", {"adminorg": 104, "skills": 702}]
call HRCSBizDataPermissionService isIgnoreEntityDataRule ["1501", "haos_adminorghr"]
call HRCSBizDataPermissionService getOrgTreePermPropCfg ["hrcs_permtestbill"]
call HRCSBizDataPermissionService getOrgTreePermPropCfg ["haos_adminorghr"]
call HRCSBizDataPermissionService getUserCount ["1501", "hrcs_permtestbill", "4715"]
call HRCSBizDataPermissionService getUserDimValue ["1501", "hrcs_permtestbill", "4715", "skill", 1, 10]
call HRCSBizDataPermissionService getUserListByAdminOrg ["hrtest", "hrcs_permtestbill", "R_SALES", 103]
call HRCSBizDataPermissionService getUserListByAdminOrg ["hrtest", "hrcs_permtestbill", "R_PLANT", 103]
call HRCSBizDataPermissionService getUserListByDim ["R_PLANT", "1501", "hrcs_permtestbill", {"skill": ["701"]}]
# mistakes: a role number nobody has; a dimension number nobody has
call HRCSBizDataPermissionService getUserListByAdminOrg ["hrtest", "hrcs_permtestbill", "R_NONE", 103]
call HRCSBizDataPermissionService getEntityDimValue [12, "1501", "hrcs_permtestbill", "4715", "nodim"]
