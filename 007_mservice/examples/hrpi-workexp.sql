-- employees 11..14 and their previous work experience (trade, abroad, months)
INSERT INTO t_hrpi_employee (fid, fpersonid, fnumber, fname) VALUES (11, 901, 'E011', 'Ann');
INSERT INTO t_hrpi_employee (fid, fpersonid, fnumber, fname) VALUES (12, 902, 'E012', 'Bob');
INSERT INTO t_hrpi_employee (fid, fpersonid, fnumber, fname) VALUES (13, 903, 'E013', 'Cid');
INSERT INTO t_hrpi_employee (fid, fpersonid, fnumber, fname) VALUES (14, 904, 'E014', 'Dee');
INSERT INTO t_hrpi_preworkexp (fid, fpersonid, ftradeid, fiscurrentversion, fisabroadbackground, flength) VALUES (1, 901, 7001, '1', '1', 30);
INSERT INTO t_hrpi_preworkexp (fid, fpersonid, ftradeid, fiscurrentversion, fisabroadbackground, flength) VALUES (2, 901, 7002, '1', '0', 12);
INSERT INTO t_hrpi_preworkexp (fid, fpersonid, ftradeid, fiscurrentversion, fisabroadbackground, flength) VALUES (3, 902, 7001, '1', '1', 10);
INSERT INTO t_hrpi_preworkexp (fid, fpersonid, ftradeid, fiscurrentversion, fisabroadbackground, flength) VALUES (4, 902, 7001, '1', '0', 5);
INSERT INTO t_hrpi_preworkexp (fid, fpersonid, ftradeid, fiscurrentversion, fisabroadbackground, flength) VALUES (5, 903, 7003, '0', '1', 48);
INSERT INTO t_hrpi_preworkexp (fid, fpersonid, ftradeid, fiscurrentversion, fisabroadbackground, flength) VALUES (6, 903, 7004, '1', '0', 6);
