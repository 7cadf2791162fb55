# Screens of part 005 (issue 9): the batch user-role test form, on two user-role rows.
load userrole-data.json
open hrcs_batchuserroletest pkid=951
# a harmless mistake: removing roles the users do not hold
click delete
show
close
