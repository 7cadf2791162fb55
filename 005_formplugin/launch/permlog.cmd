# Permission-log screens of part 005.
load permlog-data.json
# --- PermLogArchiveSetPlugin: one entry row per log type; each valid period change is saved at once
open hrcs_permlogarchiveset
# the custom row (userperm, row 2) takes a period of 60 days: saved with 120 retention days
select entryentity 2
set archiveperiod 60 2
# a harmless mistake: more than 1000 days is refused and not saved
set archiveperiod 1500 2
# a preset type on row 1 (datarule) derives its period: 3 months = 90 days
select entryentity 0
set archiveperiodtype 3m 0
# the query filters the entry to the chosen types
set busitypeselect ,role,
click query
show
close
query hrcs_permlogtype number,archiveperiodtype,archiveperiod,archiveretaindays
# --- PermLogBODimMappingDetailPlugin: one log's head and its entry lists; blank values show "-"
open hrcs_permlogbodimmapping pkId=9301 isInfluusernumber=true
close
# --- PermLogDataRuleDetailPlugin: the data-rule roles ("dr") and base-data-range roles ("bddr") in their own lists
open hrcs_permlogdataruledetail pkId=9303
close
# --- PermLogUserPermDetailPlugin: base-info rows in the fixed field order (an unknown field is dropped), blanks as "-"
open hrcs_permloguserpermdetail pkId=9304
close
# --- PermLogRoleDetailPlugin: a role's log with the tabs of its log type (a deletion, 1025: all of them), the
# affected users' tab first; base-info rows numbered (fseq) in the fixed field order, blanks as "-"
open hrcs_permlogroledetail pkId=9305 logType=1025 isInfluusernumber:=true
close
