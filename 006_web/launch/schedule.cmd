# The warning schedule form (WarnSchemePlugin): a saved schedule keeps its own org, a new
# one takes the user's main org; the org row of the data range is kept aside while editing and put
# back before save. Run from the repository root:  ./launch 006_web/launch/schedule.cmd
load screens-data.json
open bos_warnschedule pkid=6001
click btn_save
query bos_warnschedule number,org.name,filtercondition
close
open bos_warnschedule
set number scheme_new
set name 新预警计划
# a new schedule is saved with the org it was given (the user's main org)
click btn_save
query bos_warnschedule number,org.name
close
# a harmless mistake the code checks for: a schedule whose data range has no org row -> nothing is kept aside or put back
open bos_warnschedule pkid=6002
click btn_save
query bos_warnschedule number,org.name,filtercondition number = 'scheme_retire'
