# Screens of part 005: the batch user-role test form, on two user-role rows.
load userrole-data.json
# two users with permission files get a role each, then lose it again
open hrcs_batchuserroletest pkid=952
click assign
show
query hrcs_userrolerelat user,role,permfile
click delete
show
query hrcs_userrolerelat user,role,permfile
close
# a harmless mistake: removing roles of users and roles that do not exist
open hrcs_batchuserroletest pkid=951
click delete
show
close
