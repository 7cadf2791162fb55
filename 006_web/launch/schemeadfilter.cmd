# A scheme's advanced condition (WarnSchemeAdFilterLeftTreeEditPlugin, WarnSchemeAdFilterEditPlugin):
# the scene's query fields fill the field tree and the editor's keywords; a search narrows the tree;
# operator buttons insert into the editor; on save the condition is tried on sample values and must
# come out true/false, else the save is refused. Run from the repository root:
#   ./launch 006_web/launch/schemeadfilter.cmd
load screens-data.json
open hrcs_warnscheme pkid=5401
click searchap 工号
click searchap 部门
click oper_equal
event conditioneditor change [工号] = "E001"
do save
show
# a condition that is no true/false is refused
event conditioneditor change [工号]
do save
close
