# 009's EntityControlSaveValidator, on an imported business-object permission config
# (save with the option importtype=update: rows already stored): 701 (control range 1 on number, a stored field)
# is valid and saved; 702 uses a disabled dimension, a field the object lacks and the same field twice,
# and is refused with one message listing all three.
# Run from the repository root:  ./launch 009_perm/launch/entityctrl.cmd
load entityctrl-data.json
op hrcs_entityctrl save 701 importtype=update
op hrcs_entityctrl save 702 importtype=update
# without an import type the validator checks nothing
op hrcs_entityctrl save 702
