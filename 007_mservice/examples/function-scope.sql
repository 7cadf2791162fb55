-- which function groups each app may use (the app-scope rows of hrcs_functiontype)
DELETE FROM t_hrcs_fttypeappscope WHERE fid IN (4102, 4103);
DELETE FROM t_hrcs_functiontype WHERE fid IN (4101, 4102, 4103);
INSERT INTO t_hrcs_fttypeappscope (fid, fbasedataid) VALUES (4102, 3001);
INSERT INTO t_hrcs_fttypeappscope (fid, fbasedataid) VALUES (4103, 3102);
INSERT INTO t_hrcs_functiontype (fid, fnumber, fname) VALUES (4101, 'COMMON', 'Common');
INSERT INTO t_hrcs_functiontype (fid, fnumber, fname) VALUES (4102, 'SCOPED', 'Scoped');
INSERT INTO t_hrcs_functiontype (fid, fnumber, fname) VALUES (4103, 'OTHER', 'Other app');
