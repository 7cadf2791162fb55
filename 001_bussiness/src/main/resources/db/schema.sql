-- function groups (hrcs_functiontype) and the apps a group is scoped to (its appscope)
CREATE TABLE IF NOT EXISTS t_hrcs_functiontype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_hrcs_fttypeappscope (fid BIGINT NOT NULL, fbasedataid BIGINT NOT NULL);
