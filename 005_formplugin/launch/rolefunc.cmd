# A role's function permissions (hrcs_role: RoleFuntionAssignEdit with UserFuncPermTreeUtil and
# AllFuncPermTreeUtil) for role R01, which may view hrpi_person in app 52 of the HR cloud.
load role-data.json
sql rolefunc.sql
open hrcs_role roleId=R01
click tree_funcperm expand root#FIRST
click tree_allfunctionperm expand HRC1#cloud
click tree_allfunctionperm expand 52#app
click tree_allfunctionperm expand ED2|hrpi_empjob@52#entity
show
