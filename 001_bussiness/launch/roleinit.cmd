# Role initialisation as a branch of a distributed transaction (PermRoleInitHmpTccService), driven
# by the transaction host: Try writes the roles of the initialisation record (hrcs_role, open and
# assign scopes, organisation ranges, business functions, field permissions) under the role ids the
# host chose for the role numbers; confirm writes a permission log per role; cancel removes what
# Try wrote. The platform's roles and their function permissions (perm_role, perm_roleperm) are
# made by the platform's own branch of the transaction; here they are data.
load roleinit-data.json
# R_Z's organisation range names a role that is not being initialised (a harmless mistake): skipped
call kd.bos.kdtx.host.TccHost commit ["kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitHmpTccService", "kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO", {"roleNumberKeyMap": {"R_A": "9001", "R_B": "9002"}, "dynamicObject": {"$entity": "hrcs_perminitrecord", "number": "INIT1", "includeSub": true, "rolebaseentry": [{"rbase_number": "R_A", "rbase_name": {"zh_CN": "Role A"}, "rbase_property": "1", "rbase_usescope": 1, "rbase_createadmingrp": 1001, "rbase_openscopeEdit": [1001], "rbase_openscopeview": [1001, 1002]}, {"rbase_number": "R_B", "rbase_name": {"zh_CN": "Role B"}, "rbase_property": "1", "rbase_usescope": 2, "rbase_createadmingrp": 1001, "rbase_openscopeEdit": [1003]}], "roledataentry": [{"rdata_rolenumber": "R_A", "rdata_bucafunc": 3001, "rdata_orgrange": [100001, 100002]}, {"rdata_rolenumber": "R_Z", "rdata_bucafunc": 3002, "rdata_orgrange": [100001]}], "rolefuncentry": [{"rfunc_rolenumber": "R_B", "rfunc_app": 11, "rfunc_entitytype": 21}], "rolefieldentry": [{"rfield_rolenumber": "R_A", "rfield_app": 11, "rfield_entitytype": 21, "rfield_propkey": "name", "rfield_canread": true, "rfield_canwrite": false}]}}]
query hrcs_role id,property,usescope,createadmingrp
query hrcs_roleopenscope roleid,admingroup
query hrcs_roleassignscope roleid,admingroup,ismodifiable
query hrcs_rolebu role,org,containssub,hrbucafunc
query hrcs_rolebucafunc role,hrbucafunc
query hrcs_rolefield role,app,entitytype,fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite
query hrcs_permlog number,role,logtype,opentitytype,opbtnname
query hrcs_permlog role,afteropdata
# a second initialisation whose transaction fails in another branch: the host cancels this branch,
# which removes role R_C's rows again; R_A and R_B stay
call kd.bos.kdtx.host.TccHost rollback ["kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitHmpTccService", "kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO", {"roleNumberKeyMap": {"R_C": "9003"}, "dynamicObject": {"$entity": "hrcs_perminitrecord", "number": "INIT2", "includeSub": false, "rolebaseentry": [{"rbase_number": "R_C", "rbase_name": {"zh_CN": "Role C"}, "rbase_property": "1", "rbase_usescope": 2, "rbase_openscopeEdit": [1002]}], "roledataentry": [{"rdata_rolenumber": "R_C", "rdata_bucafunc": 3002, "rdata_orgrange": [100002]}], "rolefuncentry": []}}]
query hrcs_role id,usescope
query hrcs_roleopenscope roleid,admingroup
query hrcs_rolebu role,org,hrbucafunc
