# The scene screen (WarnSceneEdit over WarnSceneCommonEdit, WarnObjInitProcessor and
# WarnObjFormProcessor). Run from the repository root:  ./launch 006_web/launch/scene.cmd
load screens-data.json
# a scene: its template's query object goes to the page cache, its main tab shows
open hrcs_warnscene pkid=5301
# changing the template while scheme "试用期预警" uses the scene is refused, the old one is put back
set warnobjtpl 5002
show
close
# a new scene: the owner defaults to the user; choosing a template fills the data filter's fields
open hrcs_warnscene
set number scene_new
set name 新场景
set warnobjtpl 5001
show
# the next step: WarnSceneValidator wants a description first
click nextstep
set description 新场景说明
click nextstep
do save
query hrcs_warnscene number,name,warnobjtpl.number,owner.name
