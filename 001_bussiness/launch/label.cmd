# label task processing: policy P_AGE (label AGE on object PERSON, scene SC_AGE) over three people
load label-data.json
task LabelPolicyTask policyId=3301 taskNumber=T1
query hrcs_lblstrategy number,lasttasknumber
query hrcs_labelpolicytask
# a policy id that does not exist: the run is refused
task LabelPolicyTask policyId=9999 taskNumber=T2
