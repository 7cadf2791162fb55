# A role's base information (hrcs_modifyrole: RoleModifyEdit) for role R01 (a role whose members may
# have their own data range).
load role-data.json
open hrcs_modifyrole roleId=R01 viewStatus=0
# a mistake: a name another role has
set name "Retired role"
set name "Payroll officer"
set remark "Pays the staff monthly"
# a mistake: the data range cannot become fixed while a member has its own
set property 0
click btnok
query perm_role id,number,name,remark,group id = 'R01'
query hrcs_role id,property,isintersection,rolegrp
# role R03 (one member, Wang Fang) gets a fixed data range: its members' platform rows are rebuilt
# and the user licences synchronised; the licence service refuses, so nothing is kept
open hrcs_modifyrole roleId=R03 viewStatus=0
set property 0
click btnok
query perm_userrole user.id,role.id role.id = 'R03'
query hrcs_role id,property id = 'R03'
