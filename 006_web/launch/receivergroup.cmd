# The receivers' pre-selection panel (WarningSceneReceiverGroupPlugin): each picked related
# party shows as a label with a close mark; closing the mark drops that receiver, unpicks its row and
# recounts. Run from the repository root:
#   ./launch 006_web/launch/receivergroup.cmd
load screens-data.json
open hrcs_warnscene pkid=5301
open hrcs_warnscenereceiver child=true
click entryentity_rc 1
show
# a harmless mistake the code checks for: a person's mark while the person tab was never opened -> nothing changes
click cbwarnuser11
click cbwarnprerelation9002
show
click btncancel
