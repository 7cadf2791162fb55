# Issue 10: setting a scene's receivers (WarningSceneReceiverEdit, ReceiverPageUtil): the scene's
# related parties fill the first tab; picking rows caches them as receivers and labels them; OK hands
# the receivers back to the scene. Run from the repository root:  ./launch 006_web/launch/receiver.cmd
load screens-data.json
open hrcs_warnscene pkid=5301
open hrcs_warnscenereceiver child=true
click entryentity_rc 1
show
click btnok
