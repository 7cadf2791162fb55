# Dynamic-permission screens. Run from the repository root: ./launch 005_formplugin/launch/dyna.cmd
load ../src/test/resources/dyna-data.json
# the scenes list, then a new scene: the publisher lookup offers only enabled sources' publishers without a scene
open hrcs_dynascene_list
show
close
open hrcs_dynascene
click msgpublisher
close
# a harmless mistake: a second scene on the hire publisher, which already has one (refused)
set number SC_HIRE2
set msgpublisher 7101
do save
close
# a rule parameter of enum type: duplicate enum values are refused on save
open hrcs_dynaruleparam pkid=7401
set value A 1
click bar_save
set value C 1
click bar_save
close
# matching users to schemes: a harmless mistake first (nothing chosen), then two users and a scheme
open hrcs_dynauserschemematch
click btn_viewresult
click btn_execute
set user [7601,7602]
set scheme [7501]
click btn_execute
click btn_viewresult
close
close
# conditions: a harmless mistake (two rows for the dimension page), then the team condition's dimensions
open hrcs_dynacond_list
select 0 1
click bar_showdim
select 1
click bar_showdim
close
close
# a new condition: assigned scope shows the apply type; the number gets its prefix on save
open hrcs_dynacond
set applyscope 2
set parsertype 2
set number GRADE
set name Grade
set mserviceclass x.GradeService
# a harmless mistake: neither base-data type nor app, which the two settings made must-input (refused)
do save
set applybdtype '["hbjm_jobgrade"]'
set mserviceapp 7802
do save
close
query hrcs_dynacond number,applyscope,applytype
# apply bills: the bill number link opens the bill's detail (grant rows; the empty cancel tab hidden)
open hrcs_permapplybill_list
click billlistap 0 billno
close
close
