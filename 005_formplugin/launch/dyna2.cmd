# Dynamic-permission screens, part 2 (issue 7). Run from the repository root: ./launch 005_formplugin/launch/dyna2.cmd
load ../src/test/resources/ui7-dyna.json
load ../src/test/resources/ui7-dyna2.json
# --- RuleParamConfListPlugin: rule parameters; the related parameter (P_RELGRADE) has no "set apply" row button
open hrcs_dynaruleparam_list
# --- RuleParamApplyDetailPlugin: "set apply" on Position opens its scene settings (two scenes use it)
select 3
do setapply
# a harmless mistake: saving the scene settings without the function permission
do save
close
# --- RuleParamApplyListPlugin: the list of rule parameters and the scenes they apply in
click bar_checkapplylist
# a harmless mistake: refreshing without the function permission
do refresh
load ../src/test/resources/ui7-dyna2-grant.json
do refresh
click searchap Gra
show
click entryentity 1 ruleparamname
# with the permission, the two scenes' and the cancel source's settings are written back to the data sources
set sourcefieldkey_cancel level
set sourcefieldname_cancel Level
do save
query hrcs_dynadatasource number,paramentry.ruleparam.number,paramentry.fetchmode,paramentry.fetchsource,paramentry.param_propkey paramentry.ruleparam = 7403
close
close
close
# --- DynaDatasourceListPlugin: the data sources, enabled first
open hrcs_dynadatasource_list
# a harmless mistake: enabling two rows at once
select 0 1
do enable
# DS_HIRE is the only enabled source of the hire event, whose scene a scheme uses: it may not be disabled,
# and deleting it asks first and then refuses the enabled row
select 0
do disable
do delete
answer yes
# --- DynaDatasourceEdit (with PersonItemBeforeQuickAddListener on the person-name field): edit DS_LEAVE
select 1
do modify
# a harmless mistake: saving without any person row
click bar_save
click newentry
click fielddisplay
# two rule parameters are added from the lookup; the first takes its value from a subscribed message
click addruleparampanelap
select 0 1
close
click entryentity 0
set querytype 1
set datasource 2
set querysource 7903
# --- ApiFieldChooseListPlugin: the API's output fields offered for the source field
click sourcefield
select 0
close
# --- DynaFormulaEditPlugin: the second takes a formula (opened in the panel); saving with the formula empty is refused
click entryentity 1
set querytype 2
do save
set querytype 1
set datasource 2
set querysource 7903
click sourcefield
select 1
close
do save
query hrcs_dynadatasource number,enable,paramentry.ruleparam.number,paramentry.fetchmode,paramentry.param_propkey msgpublisher = 7102
