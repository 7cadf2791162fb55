# A calculated field for a scene's common condition (WarnSceneComCdCalFieldPlugin): a new
# field gets a default name and number; OK tries the expression on sample values, sets the result type
# and hands the field back; a non-numeric expression or an empty one is refused.
# Run from the repository root:  ./launch 006_web/launch/comcdcalfield.cmd
open hrcs_warncomcdcalconfig fields='[{"fieldName":"年龄","fieldNumber":"age","valueType":"integer","isSelected":true},{"fieldName":"工号","fieldNumber":"number","valueType":"string","isSelected":true}]' calFields='[{"fieldName":{"zh_CN":"工龄"},"fieldNumber":"worky","valueType":"integer","selected":true,"index":0,"order":1}]'
set expr $age$*2+$worky$
do ok
show
close
# a text result is refused
open hrcs_warncomcdcalconfig fields='[{"fieldName":"工号","fieldNumber":"number","valueType":"string","isSelected":true}]'
set expr $number$
do ok
# an empty expression is refused
set expr ''
do ok
close
