-- 007's reads of project tables by SQL: the user-role relations (hrcs_userrolerelat) that count users.
CREATE TABLE IF NOT EXISTS t_hrcs_userrolerelat (fid BIGINT PRIMARY KEY, fuserid BIGINT, froleid VARCHAR(64), fcustomenable CHAR(1));
