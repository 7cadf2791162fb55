# The dimension-value tree selector (hrcs_permcommontree: PermCommonTreePlugin) on the base data
# hbss_laborreltype (employment types, one disabled), for a role whose data permission already
# holds "Full-time" and the value 3009, which the tree no longer has.
load dimtree-data.json
open hrcs_permcommontree entityNumber=hbss_laborreltype identify=common dimId=902 controlId=dim#902#grp1 dimensionNumber=emptype checkValue:='{"hrBuCaFunc":1010,"dimGroupMap":{"grp1":{"dimGroup":"grp1","dimMap":{"emptype":{"dimId":"902","dimNumber":"emptype","dimValues":{"3002":{"id":"3002","name":"Full-time","number":"LR0101","includeSub":"false"},"3009":{"id":"3009","name":"Seasonal","number":"LR09","includeSub":"false"}}}}}}}'
# tick "Intern" and "Formal", untick "Full-time"
click treeview check 3004
click treeview check 3001
click treeview uncheck 3002
# a mistake: the value the tree no longer has cannot be unticked
click treeview uncheck 3009
show
# search the chosen values, then the tree
click searchap1 Int
show
click searchap1
click searchap Part
show
click previewall
close
click btnok
