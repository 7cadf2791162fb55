# Role R01's dimensions and data permission saved through its screen (hrcs_role: RoleFuntionAssignEdit,
# then SaveRoleServiceHelper.saveDimData). R01 has "Administrative organisation" (901) and "Work place"
# (903) under business function 1010; the entity controls of Person (901, 902, 904) and Employment
# (901, 903) name the fields. A mistake: Work place controls fields, not rows, so the save drops it.
load role-data.json
sql rolefunc.sql
load rolefuncdim-data.json
load rolefunc-grant.json
open hrcs_role roleId=R01
click toolbarap modify
# give R01 the view permission on hrpi_empjob
click tree_allfunctionperm expand HRC1#cloud
click tree_allfunctionperm expand 7052#app
click tree_allfunctionperm expand ED2|hrpi_empjob@7052#entity
click tree_allfunctionperm check hrpi_empjob|47150e89000000ac@7052#permItem
click btn_addnode
# the dimension card of function 1010: switch on "Position" (904)
open hrcs_dimcard child=true mainPageId=$current currentHRbuCaFunc=1010 roleId=R01 viewStatus=1
set enable true 3
show
close
# the data permission of 1010: group 1412 limits Position to P1; make it "not limited"
open hrcs_datapermctrl child=true mainPageId=$current currentHRbuCaFunc=1010 roleId=R01 viewStatus=0 funcDesc=Personnel
in 1412
set cbxnotlimit#1010#1412#904 true
show
in
close
click toolbarap btnsave
query hrcs_roledimension role.id,dimension.number,bucafunc.id,entry.app,entry.entitytype,entry.propkey,entry.enable role.id = 'R01'
query hrcs_roledimgrp role,bucafunc.id,index,entry.dimension.number,entry.isall,entry.dimval role = 'R01'
close
