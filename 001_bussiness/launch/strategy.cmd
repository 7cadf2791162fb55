# Strategy data fix: organizations whose employee strategy entries lost their HR BU get their
# strategies (and their descendants') recomputed from their parent.
load strategy-data.json
query hrcs_orgstrategy orgteam,entryentity.entryhrbu
# a harmless mistake: another type does nothing
task StrategyDataFixTask type=department
task StrategyDataFixTask type=adminorg
query hrcs_orgstrategy orgteam,entryentity.entryhrbu
query hrcs_empstrategy orgteam,entryentity.entryhrbu
query hrcs_empstrentry orgteam,hrbu
