# A role's function permissions (hrcs_role: RoleFuntionAssignEdit with UserFuncPermTreeUtil and
# AllFuncPermTreeUtil) for role R01, which may view hrpi_person in app 7052 of the HR cloud.
load role-data.json
sql rolefunc.sql
open hrcs_role roleId=R01
click tree_funcperm expand root#FIRST
click tree_allfunctionperm expand HRC1#cloud
click tree_allfunctionperm expand 7052#app
click tree_allfunctionperm expand ED2|hrpi_empjob@7052#entity
show
# a mistake: the administrator may not yet modify roles
click toolbarap modify
# with the "modify" permission on hrcs_rolequery: give the role the view permission on hrpi_empjob too, then save
load rolefunc-grant.json
click toolbarap modify
click tree_allfunctionperm check hrpi_empjob|47150e89000000ac@7052#permItem
click btn_addnode
click tree_funcperm expand HRC1#cloud
click tree_funcperm expand 7052#app
show
click toolbarap btnsave
query perm_roleperm roleid.id,roleperm.bizapp.id,roleperm.entity.id,roleperm.permitem.id roleid.id = 'R01'
close
