-- The developer portal's clouds and apps (HR cloud, two deployed apps) and the apps given to the
-- administrator groups "West" and "Chengdu" (t_perm_admingroupapp), for the administrator-group screens.
DELETE FROM t_meta_bizcloud WHERE fid = '0PEIU203SX4Y';
DELETE FROM t_meta_bizcloud_l WHERE fid = '0PEIU203SX4Y';
DELETE FROM t_meta_bizapp WHERE fid IN ('51', '52');
DELETE FROM t_meta_bizapp_l WHERE fid IN ('51', '52');
DELETE FROM t_perm_admingroupapp WHERE fid IN (901, 903, 904);
INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('0PEIU203SX4Y', 'HR', 1);
INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1', '0PEIU203SX4Y', 'zh_CN', 'HR cloud');
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fmasterid, fparentid, fseq, fdeploystatus, falluserapp, finheritpath)
  VALUES ('51', 'hrcs', 'HR common services', '0PEIU203SX4Y', ' ', ' ', 1, '2', '0', ' ');
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fmasterid, fparentid, fseq, fdeploystatus, falluserapp, finheritpath)
  VALUES ('52', 'hspm', 'Personnel files', '0PEIU203SX4Y', ' ', ' ', 2, '2', '0', ' ');
INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1', '51', 'zh_CN', 'HR common services');
INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a2', '52', 'zh_CN', 'Personnel files');
INSERT INTO t_perm_admingroupapp (fid, fusergroupid, fappid) VALUES (901, 1500000000000000505, '51');
INSERT INTO t_perm_admingroupapp (fid, fusergroupid, fappid) VALUES (903, 1500000000000000504, '51');
INSERT INTO t_perm_admingroupapp (fid, fusergroupid, fappid) VALUES (904, 1500000000000000504, '52');
