# Dynamic-permission screens (issue 7). Run from the repository root: ./launch 005_formplugin/launch/dyna.cmd
load ../src/test/resources/ui7-dyna.json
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
