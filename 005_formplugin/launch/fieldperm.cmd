# Field permissions of Li Lei's role R01 (hrcs_userfieldperm: AssignedFunctionTreePlugin) on the
# business object hrpi_person of app 7052 (the tree node "hrpi_person|hrpi_person@7052#entity").
load role-data.json
open hrcs_userfieldperm userRoleRelateId=31
# mistakes: adding fields before a business object is chosen, batch setting with no field chosen
click toolbarap selectfields
click tree_fieldperm hrpi_person|hrpi_person@7052#entity
click toolbarap btn_batchset
# birthday may now be viewed (its edit stays banned but can be changed)
select list_fieldperm 0
set fieldperm_not_allow_query 0 0
select list_fieldperm 0 1
click toolbarap btn_batchset
close
show
close
