# The dimension card of business function "Personnel" for role R01 (HRDimCardEntryPlugin) when the
# entity control of Person requires the dimension "Employment type": that row is must-input and on,
# and switching it off (a mistake) is refused; Organisation can be switched off.
load admin-data.json
sql admin.sql
load dimcard-data.json
open hrcs_userassignroledetail roleId=R01 permfileId:=21 property=0 enableTime:=true
open hrcs_dimcard child=true mainPageId=$current currentHRbuCaFunc=1010 roleId=R01 viewStatus=0
set enable false 1
set enable false 0
show
close
close
# The data permission of "Personnel" for R01: its dimension group 1411 (hrcs_dimgrpcontainer,
# CustomCtrlPlugin) has the controls of Employment type; a level-3 administrator ticking its
# "not limited" box while the hrcs parameter limits the dimension ranges is refused (a mistake)
open hrcs_userassignroledetail roleId=R01 permfileId:=21 property=0 enableTime:=true
open hrcs_datapermctrl child=true mainPageId=$current currentHRbuCaFunc=1010 roleId=R01 viewStatus=0 funcDesc=Personnel
in 1411
show
set cbxnotlimit#1010#1411#1202 true
show
# with the parameter off the box may be ticked: the dimension's values are cleared and the field disabled
load dimcard-param-off.json
set cbxnotlimit#1010#1411#1202 true
show
in
close
close
