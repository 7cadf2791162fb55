INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('1', '9001', '1501', 'hrcs_permtestbill', '4715');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('2', '9002', '1501', 'hrcs_permtestbill', '4715');
INSERT INTO t_hrcs_userrolerelat (fid, fuserid, froleid, fcustomenable) VALUES (7001, 11, '9001', '0');
INSERT INTO t_hrcs_userrolerelat (fid, fuserid, froleid, fcustomenable) VALUES (7002, 12, '9002', '0');
