# The label service test screen (LabelTestServicePlugin): JSON typed into a text area goes to the label
# service; "button" queries stored label results, "buttonap" deletes label values. Run from the repository root:
#   ./launch 007_mservice/examples/labeltest.cmd
# Label results come from 001's label task: policy P_AGE labels person 1 Young and person 3 Senior.
load ../../001_bussiness/launch/label-data.json
load labeltest-data.json
task LabelPolicyTask policyId=3301 taskNumber=T1
open hrcs_labeltestservice
# nothing typed yet: the query is not run, the result area stays empty
click button
show
set textareafield1 '{"policyId": 3301}'
click button
show
set textareafield1 '{"sceneId": 3401, "ids": ["3"]}'
click button
show
# delete label value Young (3011) of person 1 in scene 3401; asking for person 2, who has no label, removes nothing
set textareafield2 '{"deleteData": {"3401": {"3011": ["1", "2"]}}}'
click buttonap
show
set textareafield1 '{"policyId": 3301}'
click button
show
