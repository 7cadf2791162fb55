# The billing token callback: the billing server delivers a token to saveToken, which keeps it for getToken.
task BillingServer port=18766 service=S1 key=K1
# a harmless mistake: a token for another data centre is refused
call kd.hr.hrcs.bussiness.service.econtract.ChargeTokenCallbackServiceHelper saveToken [{"accountId": "other", "access_token": "t0", "stop_time": "2099-01-01 00:00:00"}]
call kd.hr.hrcs.bussiness.service.econtract.ChargeTokenCallbackServiceHelper saveToken [{"accountId": "acct", "access_token": "t1", "stop_time": "2000-01-01 00:00:00"}]
call kd.hr.hrcs.bussiness.service.econtract.ChargeTokenCallbackServiceHelper saveToken [{"accountId": "acct", "access_token": "t1", "stop_time": "soon"}]
call kd.hr.hrcs.bussiness.service.econtract.ChargeTokenCallbackServiceHelper saveToken [{"accountId": "acct", "access_token": "t1", "stop_time": "2027-01-01 00:00:00"}]
