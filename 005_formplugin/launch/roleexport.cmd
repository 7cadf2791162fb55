# Role member export (RoleUserExportTask): the members of the chosen roles, with their business
# units, dimension values, data rules and field permissions, written to a .xlsx file whose rows
# are printed sheet by sheet.
load roleexport-data.json
query hrcs_userrolerelat user.number,role.number,permfile.org.number
# R1 (two members) and R2 (one member)
task RoleUserExportTask roleIds:='["R1","R2"]'
# a role with no member (R3) alone: the role's own functions and dimensions, without a user
task RoleUserExportTask roleIds:='["R3"]'
# mistake: no role chosen; only the sheets' titles are written
task RoleUserExportTask roleIds:='[]'
