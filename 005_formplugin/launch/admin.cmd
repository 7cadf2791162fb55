# Screens of part 005 (issue 8): administrator-group, role-component and user-role screens.
load admin-data.json
# Choosing target administrator groups under "HR administrators"
open hrcs_targetadmingroup adminGroupId=1500000000000000501 adminGroupLongNumber=HR adminGroupName=HR-administrators
set containsub true
click treeview check 1500000000000000502
show
# unchecking East while its child Shanghai is checked is refused
click treeview uncheck 1500000000000000502
show
# West without its sub-groups; the chosen groups go back to the caller
set containsub false
click treeview check 1500000000000000504
do save
close
# The roles of Li Lei's permission file (HRUserAssignRolePlugin): role RADM is assigned from the
# role list; R01, already his, only after the confirm; the assignment is then removed again
open hrcs_userassignrole permfileId:=21
click roletoolbar baradd
select 1
close
click roletoolbar baradd
select 0
close
answer yes
show
# a mistake: delete with no row selected
do deleteentry
select rolelist 1
do deleteentry
query hrcs_userrolerelat id,role.id,permfile.id
close
