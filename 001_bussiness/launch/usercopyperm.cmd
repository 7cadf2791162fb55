# Copying a user's roles to two target users' permission files. R1 and R2 are plain roles: the
# targets get them with the roles' org ranges (hrcs_rolebu). R3 is held by the source user with a
# data range of his own (custom relation 1600000000001, org O2): the targets get that range, and its
# data rule on app hrpi (the app bound to the range's business function HR01).
load usercopyperm-data.json
task UserCopyPermTask 'sourceUserRoleId:=["R1","R2"]' 'customSourceUserRoleId=[{"R3":1600000000001}]' targetUserId:=[1200000000001,1200000000002] startDate:=1767225600000 endDate:=1798761600000
query perm_userrole user,role,org,includesuborg,source
query hrcs_userrolerelat permfile,user,role,customenable
query hrcs_userrole userrolerealt.permfile,userrolerealt.role,org,includesuborg,bucafunc
query hrcs_userdatarule userrolerelate.user,userrolerelate.role,app,entitytype,dataruleentry.permitem,dataruleentry.datarule
# a harmless mistake: without the custom roles' list the copy fails and says so on the page
task UserCopyPermTask 'sourceUserRoleId:=["R1"]' targetUserId:=[1200000000001]
