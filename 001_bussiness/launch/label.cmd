# label task processing: policy P_AGE (label AGE on object PERSON, rule scene SC_AGE: under 30 Young,
# 55 and over Senior) over three people; the person no rule matches gets no label
load label-data.json
task LabelPolicyTask policyId=3301 taskNumber=T1
query hrcs_lblstrategy number,lasttasknumber
query hrcs_labelpolicytask
# a harmless mistake: a policy id that does not exist
task LabelPolicyTask policyId=9999 taskNumber=T2
# the label's rule scene is gone: the rule engine's answer stops the run (the policy keeps T1)
op brm_scene delete 3201
task LabelPolicyTask policyId=3301 taskNumber=T3
query hrcs_lblstrategy number,lasttasknumber
