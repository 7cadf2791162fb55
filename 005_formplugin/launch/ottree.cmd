# The lazily loaded org tree selector (hrcs_permottree: PermOTLazyTreePlugin) on the administrative
# structure 7101: Group HQ with finance, HR (with its payroll team) and a closed office. The role's
# data permission already holds the HR department.
load ottree-data.json
# a mistake: a structure without any org in the user's range gives the tip and an empty tree
open hrcs_permottree htmlControlKey=customhtml#1010#grp1#7102 controlId=customhtml#1010#grp1#7102 dimensionNumber=adminorg checkValue:='{}'
close
open hrcs_permottree htmlControlKey=customhtml#1010#grp1#7101 controlId=customhtml#1010#grp1#7101 dimensionNumber=adminorg dimensionName=Organisation structName=Administrative checkValue:='{"hrBuCaFunc":1010,"dimGroupMap":{"grp1":{"dimGroup":"grp1","dimMap":{"adminorg":{"dimId":"901","dimNumber":"adminorg","dimValues":{"8003#7101":{"id":"8003","name":"HR department","includeSub":false,"valueType":"1"}}}}}}}'
# open Group HQ and the HR department, tick the finance department and the payroll team
click treeview expand 8001
click treeview expand 8003
click treeview check 8002
set cbincludesub true
click treeview check 8004
show
# search the tree, then the chosen list
click searchap Payroll
click entrysearchap Fin
show
click entrysearchap
click previewall
close
click btnok
