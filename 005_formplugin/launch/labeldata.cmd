# Screens of part 005: label data of the label object PERSON (four people).
load ../src/test/resources/labelhit-data.json
# --- LabelAddDataPlugin with LabelDataEntryGrid: the object's rows, paged in a generated grid; Bob
# (id 2) was chosen before and is left out; a query field narrows the rows; the chosen row goes back
open hrcs_lbladddata labelobject=3101 'id=["2"]'
set textfield0 B
do query
show
select entryentity 0
do save
close
# a harmless mistake: a name no row has; nothing is chosen, an empty list goes back
open hrcs_lbladddata labelobject=3101
set textfield0 Zed
do query
show
do reset
show
# the people hired from 2015 to 2021
set daterangefield2startdate 2015-01-01
set daterangefield2enddate 2022-01-01
do query
show
do save
close
# --- LabelDownTemplatePlugin: the label data template of the people aged 3x (the file's url)
open hrcs_lbldowntemplate labelobject=3101
set textfield1 3
do downtemplate
close
# --- LabelApiTestPlugin: the label API on the scene SC_API (labels AGE and SKILL)
open hrcs_labelapitest
# a harmless mistake: no scene chosen
click buttonsavelabel
set labelscene 3211
click buttonlabenscene
show
set labelvalues [3011] 0
# a harmless mistake: no business object id
click buttonsavelabel
set bizid 1
click buttonsavelabel
show
# SKILL's policy is disabled: its label is refused, AGE's is kept
set bizid 3
set labelvalues [3012] 0
set labelvalues [3021] 1
click buttonsavelabel
show
set labelobject 3101
set labeldyn 3001
click buttonsearchlabel
show
set entitynumber lbl_person
click buttonsearchlabelobj
show
click buttonsearchlabels
show
# the label picker of the scene's business labels (the tree list F7): one row per label value; the
# chosen values go back on close and the page shows them in its result
set labelvaluef7type add
click buttonlabelvalue
select 0 2
close
show
close
# --- LabelHitResultPlugin: the AGE policy's results, the two labels the API saved; after a run of
# the policy its run history opens from the toolbar
task LabelPolicyTask policyId=3301 taskNumber=T1
open hrcs_labelresultshow label=3301
click executehis
close
close
# a harmless mistake: the SKILL policy never ran and is not a scheduled one: no rows, no history button
open hrcs_labelresultshow label=3302
close
# --- LabelStrategyFilterPlugin: a policy's filter fields; the "no limit" box disables its field
open hrcs_lblstrategyfilter 'filterMap={"hrcs_lblstrategy.label": {"name": "Label", "hasfilter": false, "value": "3001,9999"}, "hrcs_lblstrategy.lasttasktime": {"name": "Last run", "hasfilter": true}}'
set hasfilter1 false
set hasfilter0 true
show
close
