# HRCSMsgConsumerService: messages of the message centre handed to their consumers. Run from the repository root:
#   JAVA_TOOL_OPTIONS=-DisDynaPermConsumeDelay=false ./launch 007_mservice/examples/msgconsumer.cmd
# (without the setting the dynamic-permission consumer waits 10 s before each message, as the code does).
# Two hires (change records 5301 Dana, 5302 Eli) come from the person-change service stand-in; each message
# body is a serialized map {recordId}.
load msgconsumer-data.json
#
# permission files: Dana (user 21) gets a new one, Eli's disabled one (user 22) is enabled again
call HRCSMsgConsumerService consumerSaveMsg [{"$entity": "hrcs_msgprobo", "number": "MSG-H1", "name": "Hire Dana", "msgcenterbo": 6301, "msgsubno": "SUB_FILE", "msgbusinesstype": 1, "msgaction": 5001, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAIcmVjb3JkSWRzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAFLV4"}]
call HRCSMsgConsumerService consumerSaveMsg [{"$entity": "hrcs_msgprobo", "number": "MSG-H2", "name": "Hire Eli", "msgcenterbo": 6302, "msgsubno": "SUB_FILE", "msgbusinesstype": 1, "msgaction": 5001, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAIcmVjb3JkSWRzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAFLZ4"}]
query hrcs_userpermfile user.id,org.id,permfileenable,username,description
# a change record the person-change service does not know: nothing to sync, the message is handled
call HRCSMsgConsumerService consumerSaveMsg [{"$entity": "hrcs_msgprobo", "number": "MSG-H9", "name": "Unknown", "msgcenterbo": 6309, "msgsubno": "SUB_FILE", "msgbusinesstype": 1, "msgaction": 5001, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAIcmVjb3JkSWRzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAFRd4"}]
query hrcs_msgconsume msgcenter.number,msgsubno,handlestatus,consumemsg
#
# dynamic permission: scheme SCH_HIRE grants role R_SALES for 365 days to whoever the hire names (its disabled
# role R_OLD is left out); scheme SCH_MOVE takes the hand-given role R_PLANT from them. Eli holds R_PLANT.
query hrcs_userrolerelat user.id,role.id,assigntype
call HRCSMsgConsumerService consumerDyPerm [{"$entity": "hrcs_msgprobo", "number": "MSG-H1", "name": "Hire Dana", "msgcenterbo": 6301, "msgsubno": "SUB_DYPERM", "msgbusinesstype": 1, "msgaction": 5001, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAIcmVjb3JkSWRzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAFLV4"}]
call HRCSMsgConsumerService consumerDyPerm [{"$entity": "hrcs_msgprobo", "number": "MSG-H2", "name": "Hire Eli", "msgcenterbo": 6302, "msgsubno": "SUB_DYPERM", "msgbusinesstype": 1, "msgaction": 5001, "msgcontent": "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVzaG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAIcmVjb3JkSWRzcgAOamF2YS5sYW5nLkxvbmc7i+SQzI8j3wIAAUoABXZhbHVleHIAEGphdmEubGFuZy5OdW1iZXKGrJUdC5TgiwIAAHhwAAAAAAAAFLZ4"}]
query hrcs_userrolerelat *
# a message whose body is no serialized map: the consumer reports it failed (and answers a failure)
call HRCSMsgConsumerService consumerDyPerm [{"$entity": "hrcs_msgprobo", "number": "MSG-H9", "name": "Unreadable", "msgcenterbo": 6309, "msgsubno": "SUB_DYPERM", "msgbusinesstype": 1, "msgaction": 5001, "msgcontent": "bm90IGEgbWFw"}]
query hrcs_msgconsume msgcenter.number,msgsubno,handlestatus,consumemsg
