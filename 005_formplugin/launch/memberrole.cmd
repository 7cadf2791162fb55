# A member's role (hrcs_userassignroledetail: HRDataPermPlugin, MemberRoleAssignEditPlugin), opened
# for Wang Fang's permission file and role R01, whose function permission (view on hrpi_person)
# brings the related view permission on hrpi_empjob.
load role-data.json
load role-validity.json
open hrcs_userassignroledetail roleId=R01 permfileId:=23 property=0 enableTime:=true
# a mistake: the end before the start is refused
set validstart 2027-01-01
set validend 2026-06-30
do save
set validend 2028-06-30
do save
query hrcs_userrolerelat id,role.id,permfile.id,user.name,validstart,validend permfile.id = 23
close
