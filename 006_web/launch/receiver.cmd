# Setting a scene's receivers (WarningSceneReceiverEdit, ReceiverPageUtil): the scene's
# related parties fill the first tab; picking rows caches them as receivers and labels them; OK hands
# the receivers back to the scene. Run from the repository root:  ./launch 006_web/launch/receiver.cmd
# Filling the first tab ticks only the related parties picked before; clicking a row picks it.
load screens-data.json
open hrcs_warnscene pkid=5301
open hrcs_warnscenereceiver child=true
click entryentity_rc 1
show
click btnok
# the org tab shows the org list (WarningSceneReceiverOrgListPlugin); a picked org becomes a receiver
open hrcs_warnscene pkid=5301
open hrcs_warnscenereceiver child=true
click tabap orgtabpageap
# work in the org list shown in the org tab: clicking org 101 makes it a receiver with a label
in orgtabpageap
click billlistap 1
in
show
# shown again (another tab, then back), the list ticks the org already picked
click tabap persontabpageap
click tabap orgtabpageap
in orgtabpageap
show
in
# closing the org's label mark (WarningSceneReceiverGroupPlugin) drops it and unticks its row
click cbwarnorg101
in orgtabpageap
show
in
# the person tab's list (WarningSceneReceiverUserListPlugin): clicking 张敏 makes her a receiver;
# her label's close mark drops her again
click tabap persontabpageap
in persontabpageap
click billlistap 1
in
show
click cbwarnuser11
show
# back on the related-party tab, its search: a name matches one row;
# a harmless mistake, a name that matches nothing, leaves the grid empty; an empty search shows every
# row again
click tabap tabpageap
click searchap 上级
show
click searchap 无此关系
show
click searchap ''
show
click btnok
