# Formula functions of an app: groups common to the HR cloud, groups scoped to the app (t_hrcs_fttypeappscope).
load functions-data.json
sql functions.sql
call kd.hr.hrcs.bussiness.formula.function.FunctionDataHelper getFunctionArrayByAppNumber ["hrcs", false, null, null]
call kd.hr.hrcs.bussiness.formula.function.FunctionDataHelper getAllFunctionTreeItemByAppNumber ["hrcs", null, ["Scoped"]]
# a harmless mistake: an app nobody knows gets the common groups only
call kd.hr.hrcs.bussiness.formula.function.FunctionDataHelper getAllFunctionTreeItemByAppNumber ["nosuchapp", null, null]
query hrcs_functiontype number,ishrcom
