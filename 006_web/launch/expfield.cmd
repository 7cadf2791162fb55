# A calculated field of an object template (WarnExpFieldPlugin): number and name must be new
# among the template's fields; OK tries the expression on sample values and hands the field back.
# Run from the repository root:  ./launch 006_web/launch/expfield.cmd
open hrcs_warnexpfield fields='[{"fieldName":"年龄","fieldNumber":"age","valueType":"integer","isSelected":true},{"fieldName":"工龄","fieldNumber":"worky","valueType":"integer","isSelected":true}]'
# a harmless mistake: number and name of a field the template already has -> refused
set number age
set name 年龄
set type integer
set expr $age$+1
do ok
set number age_next
set name 明年年龄
do ok
close
