insert into t_hrcs_functiontype (fid, fnumber, fname) values (811, 'COMMON', 'Common');
insert into t_hrcs_functiontype (fid, fnumber, fname) values (812, 'SCOPED', 'Scoped');
insert into t_hrcs_functiontype (fid, fnumber, fname) values (813, 'OLD', 'Old');
insert into t_hrcs_functiontype (fid, fnumber, fname) values (814, 'OTHER', 'Other app');
insert into t_hrcs_fttypeappscope (fid, fbasedataid) values (812, 801);
