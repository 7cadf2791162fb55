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
