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
