# Screens of part 005: history-entity registration and the e-contract signing charts.
load screens-data.json
# --- HisEntityRegEdit: the chosen entity's history template decides the version fields
open hrcs_hisentityreg
# the administrative organization is a time-line history entity: its fields are offered, version fields shown
set entity 501
show
# a harmless mistake: an HR role has no history, so the form asks for a history entity
set entity 502
do save
close
# --- EContractSignChartPlugin: the billing stand-in answers unpaid, so the site charts stay empty
task BillingServer port=18767 service=S1 key=K1 setting=kd.hr.hrcs.chargeapi.domain
open hrcs_signchart
set sign_combofield_status signed
set sign_combofield_year 2025
show
# a harmless mistake: the user lacks the permission to edit the warning settings, nothing opens
click warnconfig
# granted the modify permission on the charts, the user gets the warning settings
load signchart-grant.json
click warnconfig
close
close
