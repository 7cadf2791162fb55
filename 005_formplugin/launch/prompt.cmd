# Screens of part 005: prompt view and prompt edit.
load screens-data.json
# --- PromptViewPlugin: a rich-text prompt per language; custom variables shown as their text
open hrcs_promptview prompt:=701
set locale 2
show
close
# a multi-language prompt: its text per language replaces the rows
open hrcs_promptview prompt:=702
set locale 2
show
close
# --- PromptEditPlugin
open hrcs_prompt
# a harmless mistake: field variables need a business object first
do selectfield
set businessobject 501
set langtype 2
set selectcontent 1
show
do customvar
close
close
