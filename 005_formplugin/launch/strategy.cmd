# Screens of part 005: the organization strategy tree list.
load screens-data.json
open hrcs_orgstrategy
# organization R: the strategies of every organization under it
click treeview 10
show
# without the grandchildren: R's own and its direct children's (the list follows at once)
set chkincludechild false
show
# the tree's search box: the first organization whose name has a C is focused, its strategies listed
click searchap C
show
# a harmless mistake: a name no organization has
click searchap Nowhere
# the tree filter opens beside the button
click btntreefilter
close
close
