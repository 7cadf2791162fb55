# Dynamic-permission screens: rule parameters, their data sources and the schemes' role assignments. Run from the repository root: ./launch 005_formplugin/launch/dynaparam.cmd
load ../src/test/resources/dyna-data.json
load ../src/test/resources/dynaparam-data.json
# --- RuleParamConfListPlugin: rule parameters; the related parameter (P_RELGRADE) has no "set apply" row button
open hrcs_dynaruleparam_list
# --- RuleParamApplyDetailPlugin: "set apply" on Position opens its scene settings (two scenes use it)
select 3
do setapply
# a harmless mistake: saving the scene settings without the function permission
do save
close
# SCH2's condition uses Grade on the hire scene: that scene cannot be taken off Grade
select 4
do setapply
do deleteassignentry
close
# --- RuleParamApplyListPlugin: the list of rule parameters and the scenes they apply in
click bar_checkapplylist
# a harmless mistake: refreshing without the function permission
do refresh
load ../src/test/resources/dynaparam-grant.json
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
# in DS_HIRE, Grade is used by SCH2's condition on the hire scene: its row cannot be deleted
select 0
do modify
click entryentity 1
click deleteruleparam
close
# --- DynaDatasourceEdit (with PersonItemBeforeQuickAddListener on the person-name field): edit DS_LEAVE
select 1
do modify
# a harmless mistake: saving without any person row
click bar_save
click newentry
# PersonItemBeforeQuickAddListener: adding a new person item from the row opens its form as a 900x600 dialog
click personnameitem new
close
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
set entitytype 7952
do save
query hrcs_dynadatasource number,enable,paramentry.ruleparam.number,paramentry.fetchmode,paramentry.param_propkey msgpublisher = 7102
# --- DynaFormulaEditPlugin on its own, from the data source: a bracket left open is refused (the parent keeps the message)
open hrcs_dynaformula child=true ruleParamId:=7404 msgpublisher:=7102
set originalexp (1+2
do save
set originalexp (1+2)*3
do save
close
# --- DynaPropRuleRelEdit, from the data source: a property picked from the entity's fields for a rule parameter
open hrcs_dynaproprulerel child=true
# harmless mistakes: the property before the rule parameter, then OK with nothing chosen
click propname
click btnok
# the lookup leaves out the parameters the data source already uses
click ruleparam
close
set ruleparam 7403
click propname
close
# a property key and name the data source already has are refused
set propnumber grade
set propname Grade
click btnok
set propnumber band
set propname Band
click btnok
# --- DynaPropRuleRelCustEdit: a custom property served by a micro-service
open hrcs_dynaproprulerelcust child=true
click btnok
set ruleparam 7404
set paramnumber level
set paramname Level
set mserviceapp hrcs
set mserviceclass kd.hr.hrcs.mservice.BandService
set mservicemethod queryBand
click btnok
set paramnumber band
set paramname Band
click btnok
close
close
# --- PublishEvenDataSourceFormPlugin: the subscribed-message source PDS_HIRE_MSG rebuilds its parameters from its API
open hrcs_dynapublisherds pkid=7902
# a harmless mistake: the return-field lookup on a row without an API
set invokeapisource null 1
click apifieldkey
set invokeapisource 7961 1
click apifieldkey
select 1
close
set invokeapisource 1952253693978046464 1
click apifieldkey
select 1
close
do save
query hrcs_dynapublisherds number,paramentry.inputfieldkey,paramentry.apifieldkey id = 7902
close
# a new business-entity source: the entity lookup needs a publish event first
open hrcs_dynapublisherds
set sourceclassify 1
click entitytype
click msgpublishers
close
set msgpublishers [7101]
click entitytype
close
# switching to a subscribed message and choosing the custom API fills its input parameters; saving with no return field is refused
set sourceclassify 2
set apisource 7961
do save
close
# --- SetOpenRangePlugin: the admin groups that may use scheme SCH1 (East is already in its range)
open hrcs_setopenrange authSchemeId:=7501
click searchap West
show
# a harmless mistake: searching for a group that does not exist
click searchap Nowhere
click treeview check 7993
click treeview check 7991
# unticking the current row (HR admins) through the row button
do donothing
show
do save
query hrcs_dynaschemerange scheme,admingroup.number,includesub
close
# --- UserRoleRelateListPlugin: dynamic role assignments of the schemes the user may see (SCH2 only)
open hrcs_userrolerelat_list
# a harmless mistake: cancelling with nothing chosen
do cancelassign
click billlistap 0 scheme_number
close
select 0 1
do cancelassign
answer yes
query hrcs_userrolerelat id,role.number,scheme.number
close
# --- DynamicSchemeRoleAssignEditPlugin: a role's assignment inside a scheme, handed back to the scheme's role detail
open hrcs_dynaroleassigndetail
# Hire role has no data range: data assignment is fixed on; Leave role has one (HR business unit)
open hrcs_dynaroleassignedit child=true 'dynaSchemeBean={"roleId":"R_DYNA1","roleProperty":"1","dataProperty":"0","entryId":5}'
close
open hrcs_dynaroleassignedit child=true pageId=rolepage 'dynaSchemeBean={"roleId":"R_DYNA2","roleProperty":"1","dataProperty":"0","entryId":6}'
# a harmless mistake: assigning data without any organisation of the business unit
set dataproperty 1
do save
# "copy" takes the role's own organisations and dimension values
click copy
# --- DimValueSelectorPlugin: the Position values of the role's dimension group (one fixed value, one condition);
# a harmless mistake: the retired (disabled) condition 7703 is passed along and is not offered
open hrcs_dimvalueselector child=true caption=Position mainPageId=rolepage currentHRbuCaFunc=7986 dimensionGroup=7987 'originalKey=customhtml#7986#7987#7903' entityNumber=hbpm_position 'dynamicConditionIds=7701#7702#7703' viewStatus=0 'controlMap:={"customhtml#7986#7987#7903":{"dimShowType":"list","entityNumber":"hbpm_position","dimId":"7903","dimensionNumber":"D_POS","htmlControlKey":"customhtml#7986#7987#7903"}}'
click basedataid
select 0 1
close
set dynacond 7701,7702
click btnok
set remark Leavers
do save
# the role link of a role without data assignment opens the role
open hrcs_dynaroleassignedit child=true 'dynaSchemeBean={"roleId":"R_DYNA2","roleProperty":"0","entryId":7}'
click entryentity 0 bosuser2
close
close
close
