# Op plug-ins and validators of the early-warning entities, each once on a valid record
# (the operation saves) and once on a record its rule refuses (nothing saved, the message printed).
# Run from the repository root:  ./launch 008_opplugin/launch/ops.cmd
load ops-data.json
# CommonConditionPluginOp -> CommonConditionPluginValidator: the number may hold letters, digits, "_"
op hrcs_warnsceneplugin save 401
op hrcs_warnsceneplugin save 402
# WarnObjTplValidator: a template that a scene uses can't be deleted or disabled
op hrcs_warnobjtpl delete 102
op hrcs_warnobjtpl delete 101
op hrcs_warnobjtpl disable 101
query hrcs_warnobjtpl number,enable
# WarnSceneCommonConditionOp -> WarnSceneCommonConditionValidator, and WarnSceneValidator, on save:
# 202 is valid; 203's common condition lacks its description and its data filter a value; 201 is
# used by scheme SCH_PROB whose condition reads hrpi_person.age, which this save doesn't offer
op hrcs_warnscene save 202
op hrcs_warnscene save 203
op hrcs_warnscene save 201
# WarnSceneValidator on "nextstep": number, name and description must be filled (named by their captions)
op hrcs_warnscene nextstep 201
op hrcs_warnscene nextstep 204
op hrcs_warnscene nextstep 205
# WarnSceneValidator on delete: a scene that a scheme uses can't be deleted
op hrcs_warnscene delete 202
op hrcs_warnscene delete 201
query hrcs_warnscene number
# hrcs_warnscheme save: WarnSchemeValidator (monitoring period), WarnSchemeBaseConditionOp ->
# WarnSchemeBaseConditionValidator (the scene's required common conditions, value range, logic
# expression) and WarnSchemeAdConditionOp (the advanced condition's calculated field)
op hrcs_warnscheme save 301
op hrcs_warnscheme save 302
op hrcs_warnscheme save 303
op hrcs_warnscheme save 304
op hrcs_warnscheme delete 302
query hrcs_warnscheme number
