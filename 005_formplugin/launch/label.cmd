# Screens of part 005: label screens.
load screens-data.json
# --- LabelSetEntityRelationPlugin: a related object's display name, checked against the others'
open hrcs_lblobjectrelations
open hrcs_lblentityrelation child=true 'relation={"joinEntityAlias":"b","relationType":"1"}' 'entityName={"a":"Department","b":"Organization"}' 'oriEntityName={"a":"Department","b":"Organization"}'
set relationtype 2
# a harmless mistake: the name of another related object
set displayname Department
do ok
set displayname Company
do ok
close
show
close
# --- LabelValueF7TreeListPlugin: the values of a scene's model labels (one row each), under their groups
open hrcs_labelvaluetreelistf7 sceneNumber=SC01
# only the enabled ones
set containdisabled false
show
close
# adding to a scene: only its business labels that are enabled; the disabled switch is hidden
open hrcs_labelvaluetreelistf7 sceneNumber=SC01 type=add
close
# a harmless mistake: an unknown scene offers nothing to add
open hrcs_labelvaluetreelistf7 sceneNumber=NONE type=add
close
