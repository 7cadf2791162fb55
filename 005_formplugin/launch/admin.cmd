# Screens of part 005: administrator-group, role-component and user-role screens.
load admin-data.json
sql admin.sql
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
# Batch authorisation from "HR administrators" (AdminGroupBatchAuthPlugin): target groups come from
# hrcs_targetadmingroup; the "Assign" item of Role query is given to East, Shanghai and West
open hrcs_admingroupbatchauth adminGroupParentId=1500000000000000501 level=2 type=batchAuth
# a mistake: saving before any target group is chosen
do save
click targetadmingroup
click treeview check 1500000000000000502
click treeview check 1500000000000000504
do save
close
show
click systree check permitem#80513208000000ac@hrcs_rolequery|51
click btn_addsys
do save
answer yes
query perm_admingroupfunperm usergroup.id,app.id,entitynum.number,permitem.id
# Permissions of the group "Shanghai" (AdminGroupPermEdit, hrcs_admingroupdetail): two mistakes,
# an empty name, then a save while it has no apps and no permission-file range
open hrcs_admingroupdetail adminGroupId=1500000000000000503 adminGroupParentId=1500000000000000502 level=3 status=EDIT
set name ""
click toolbarap btn_save
set name "Shanghai office"
click toolbarap btn_save
# closing with unsaved changes asks first; "exit directly"
close
answer yes
# "Chengdu" (apps and files given): renamed, two organisations and the "Assign" item of Person
# added, saved after the confirm about the empty functional-type ranges
open hrcs_admingroupdetail adminGroupId=1500000000000000505 adminGroupParentId=1500000000000000504 level=3 status=EDIT
set name "Chengdu office"
set orgrange "100;101" 0
click systree check permitem#80513208000000ac@hrpi_person|52
click btn_addsys
click toolbarap btn_save
answer yes
query perm_admingroup id,number,name,longnumber id = 1500000000000000505
query perm_admingroupfunperm usergroup.id,entitynum.number usergroup.id = 1500000000000000505
query hrcs_admingrouporg admingroup.id,struct.id,adminorg.name
close
# Field permissions of Li Lei's role R01 (HRRoleMemberFieldPermPlugin, a sub-page of the member's
# role page hrcs_userassignroledetail): the tree of R01's business objects, Person's saved field
# permission, a mistake (choosing fields with an app node focused), then only the objects set
open hrcs_userassignroledetail roleId=R01 permfileId:=21 property=0 enableTime:=true
open hrcs_rolememfieldperm child=true mainPageId=$current userRoleRelateId:=31 viewStatus=0
click tree_fieldperm_view 0PEIU203SX4Y#52#hrpi_person#entity
show
click tree_fieldperm_view 0PEIU203SX4Y#52#app
click toolbarap baritem_choosefield
set alerdysetcheckbox true
show
close
close
# The dimension card of business function "Personnel" for role R01 (HRDimCardEntryPlugin, a
# sub-page of the member's role page): R01's two dimensions; Organisation is switched on, which the
# card writes into the main page's data permission
open hrcs_userassignroledetail roleId=R01 permfileId:=21 property=0 enableTime:=true
open hrcs_dimcard child=true mainPageId=$current currentHRbuCaFunc=1010 roleId=R01 viewStatus=0
set enable true 1
show
close
close
# The data permission of business function "Personnel" for role R01 (HRDataPermCtrlContainerPlugin,
# a sub-page of the member's role page): its org range, its dimension group (shown by the
# dimension-group page hrcs_dimgrpcontainer, CustomCtrlPlugin) and the tree of R01's objects; a
# mistake (adding a data rule with no object chosen), then Person chosen and a second group added
open hrcs_userassignroledetail roleId=R01 permfileId:=21 property=0 enableTime:=true
open hrcs_datapermctrl child=true mainPageId=$current currentHRbuCaFunc=1010 roleId=R01 viewStatus=0 funcDesc=Personnel
set showrelate true
do add_datarule
click treeviewap 0PEIU203SX4Y#52#hrpi_person#entity
click btnadddimgrp
show
