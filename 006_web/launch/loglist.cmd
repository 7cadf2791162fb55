# The early-warning log list (EarlyWarnLogListPlugin): newest run first; a row's link opens
# that run's log, read-only, titled with its scheme. Run:  ./launch 006_web/launch/loglist.cmd
load screens-data.json
open hrcs_earlywarn_loglist
click billlistap 0 warnscheme.name
show
close
# the older run (second row) opens the same way
click billlistap 1 warnscheme.name
