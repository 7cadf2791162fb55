# Copying a user's roles (R1, R2) to two target users' permission files: each gets the roles with
# the org ranges of the roles (hrcs_rolebu), as platform user roles and as HR relations.
load usercopyperm-data.json
task UserCopyPermTask sourceUserRoleId:=["R1","R2"] customSourceUserRoleId=[] targetUserId:=[1200000000001,1200000000002] startDate:=1767225600000 endDate:=1798761600000
query perm_userrole user,role,org,includesuborg,source
query hrcs_userrolerelat permfile,user,role,customenable
query hrcs_userrole userrolerealt,org,includesuborg,bucafunc
# a harmless mistake: without the custom roles' list the copy fails and says so on the page
task UserCopyPermTask sourceUserRoleId:=["R1"] targetUserId:=[1200000000001]
