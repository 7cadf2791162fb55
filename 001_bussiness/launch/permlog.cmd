# Permission log jobs: archiving moves the logs older than their type's archive period (days; 0 or
# less means 30) from hrcs_permlog into hrcs_permlogarchive, entries and audit fields kept;
# deleting drops archived logs older than their type's retention (0 or less means 90 days).
load permlog-data.json
query hrcs_permlog number,logtype.number,createtime
task PermLogArchiveTask
# L1 (ROLE, 30 days) and L3 (ASSIGN, older than 3650 days) are archived; L4's type has archive
# period 0, a harmless mistake that falls back to 30 days; L2 is within ASSIGN's 3650 days.
query hrcs_permlog number,logtype.number,createtime
query hrcs_permlogarchive id,number,logtype.number,modifier,modifytime,baseinfoentry.baseinfo_changefield
task PermLogDeleteTask
# A1 (ROLE, 90 days) and A3 (ASSIGN, 5000 days) are dropped, and the archived L1, L3 and L4 too
# (DATARULE's retention -1 falls back to 90 days); A2 is within ASSIGN's 5000 days.
query hrcs_permlogarchive number,logtype.number,createtime
