# Screens of part 005 (issue 9): label screens.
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
