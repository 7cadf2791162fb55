# The object template screen (WarnObjectTplEdit with its processors).
# Run from the repository root:  ./launch 006_web/launch/objtpl.cmd
load screens-data.json
# an existing template: its join entity, query fields and field tree go to the page cache
open hrcs_warnobjtpl pkid=5001
# next step: the canvas (custom control) gets the entities and the field tree, then the tab moves on
click nextstep
# the canvas hands back all its data; a "save" is run with it
event customcontrolap getAllData {"entityNodes":[{"entityNumber":"hrpi_person","entityAlias":"hrpi_person","type":"main","longNumber":"0"}],"fieldNodes":[{"name":{"zh_CN":"工号"},"fieldAlias":"hrpi_person.number","fieldPath":"number","entityNumber":"hrpi_person","valueType":"string","field":true,"selected":true}],"calFields":[],"operate":"nextStep"}
show
# a new template without fields: the field step refuses to go on
close
open hrcs_warnobjtpl
set number tpl_new
set name 新对象
click nextstep
event customcontrolap getAllData {"entityNodes":[],"fieldNodes":[],"calFields":[],"operate":"nextStep"}
