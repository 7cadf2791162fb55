-- Tables of the personnel app (hrpi) that the label value providers of 007 read with given SQL.
CREATE TABLE IF NOT EXISTS t_hrpi_employee (
    fid BIGINT PRIMARY KEY,
    fpersonid BIGINT,
    fnumber VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_hrpi_preworkexp (
    fid BIGINT PRIMARY KEY,
    fpersonid BIGINT,
    ftradeid BIGINT,
    fiscurrentversion CHAR(1) DEFAULT '1',
    fisabroadbackground CHAR(1) DEFAULT '0',
    flength INT DEFAULT 0
);
