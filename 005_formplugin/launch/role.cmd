# Role screens. Data: an admin group (level 3, orgs 100 and 101) for the admin user, who holds the
# role-administrator role (the "assign" permission on hrcs_rolequery); three users with permission
# files; role R01 (two members) and the disabled role R02.
load role-data.json
# Members of role R01 (RoleMemberAssignNewPlugin; its grid RoleAssignMemberEntryGrid pages them)
open hrcs_rolememassign roleId=R01 viewStatus=1
# add: the permission-file list; Han Meimei (already a member) and Wang Fang are picked: Wang Fang
# is added at once, Han Meimei only after the confirm
click advcontoolbarap add
select 1 2
close
answer yes
# the second Han Meimei row is deleted again
select memberentry 3
do deleteentry
query hrcs_userrolerelat id,role.id,permfile.id,user.name role.id = 'R01'
close
# a mistake: adding members to the disabled role R02 is refused
open hrcs_rolememassign roleId=R02 viewStatus=1
click advcontoolbarap add
close
# with validity periods switched on, adding members opens hrcs_batchsetvalidity
# (BatchSetValidityEditPlugin) for their dates
load role-validity.json
open hrcs_rolememassign roleId=R01 viewStatus=1
click advcontoolbarap add
select 3
close
show
# a mistake: a row without an end date saves nothing
set validend "" 0
do save
query hrcs_userrolerelat id,role.id,permfile.id,user.name,validstart,validend role.id = 'R01'
set validend 2027-06-30 0
do save
query hrcs_userrolerelat id,role.id,permfile.id,user.name,validstart,validend role.id = 'R01'
close
show
close
# setup on Li Lei's row opens hrcs_rolememassigndetail (RoleMemberAssignEditPlugin) on his relation
open hrcs_rolememassign roleId=R01 viewStatus=1
select memberentry 0
do donothing_setup
show
# a mistake: the end before the start is refused
set validend 2025-12-31 0
do save
set validend 2027-12-31 0
do save
close
query hrcs_userrolerelat id,role.id,permfile.id,user.name,validstart,validend role.id = 'R01'
close
