-- Stand-in for the host platform (kd.bos): the host's own tables that the project's given SQL reads,
-- with the columns it uses (H2, MSSQLServer mode). A part's t_hrcs_* tables go in its db/schema.sql.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fseq INT DEFAULT 0, fvisible CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fbizcloudid VARCHAR(64), fmasterid VARCHAR(64),
  fparentid VARCHAR(64), fappid VARCHAR(64), fseq INT DEFAULT 0, findustry VARCHAR(100), fdeploystatus CHAR(1) DEFAULT '2', falluserapp CHAR(1) DEFAULT '0',
  fusertype VARCHAR(100), fusergroupid BIGINT, finheritpath VARCHAR(500), fvisible CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_appruntime (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), falluserapp CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_meta_appruntime_l (fpkid VARCHAR(64), fappid VARCHAR(64), flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fbizappid VARCHAR(64),
  fmodeltype VARCHAR(50), fistemplate CHAR(1) DEFAULT '0', finheritpath VARCHAR(500), fparentid VARCHAR(64), ftype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_entity (fid VARCHAR(64), fnumber VARCHAR(100), fkey VARCHAR(100), ftype VARCHAR(10), fdata CLOB);
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fdentityid VARCHAR(64), fbizappid VARCHAR(64),
  fmodeltype VARCHAR(50), fistemplate CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (fid VARCHAR(64), fbizappid VARCHAR(64), fbizunitid VARCHAR(64), fformid VARCHAR(100), fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_perm_permitem (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), findustry VARCHAR(100), fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_perm_permitem_l (fpkid VARCHAR(64), fid VARCHAR(64), flocaleid VARCHAR(20) DEFAULT 'zh_CN', fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_perm_functionperm (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(64), fdentitytypeid VARCHAR(100),
  fpermitemid VARCHAR(64), fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_perm_bizobjapp (fid VARCHAR(64), fbizappid VARCHAR(64), fbizobjid VARCHAR(100), fformid VARCHAR(100), fentitytypeid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_roleperm (fid VARCHAR(64), froleid VARCHAR(64), fbizappid VARCHAR(64), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (fid VARCHAR(64), froleid VARCHAR(64), fbizappid VARCHAR(64), fentitytypeid VARCHAR(100),
  fpermitemid VARCHAR(64), fuserid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_useradmingroup (fid BIGINT, fuserid BIGINT, fadmingroupid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_admingroupapp (fid BIGINT, fusergroupid BIGINT, fappid VARCHAR(64), fentitynum VARCHAR(100), fpermitemid VARCHAR(64), forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_admingrouporg (fid BIGINT, fusergroupid BIGINT, fappid VARCHAR(64), fentitynum VARCHAR(100), fpermitemid VARCHAR(64), forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_adminschemeentry (fid BIGINT, fentryid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200), fadmintype VARCHAR(10),
  fbizappid VARCHAR(64), fentitynum VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_perm_adminschemedetail (fid BIGINT, fentryid BIGINT, fbizappid VARCHAR(64), fentitynum VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fenable CHAR(1) DEFAULT '1',
  fisfreeze CHAR(1) DEFAULT '0', forgpatternid BIGINT, flongnumber VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_org_structure (fid BIGINT PRIMARY KEY, forgid BIGINT, fviewid BIGINT, fparentid BIGINT, flongnumber VARCHAR(500),
  fisfreeze CHAR(1) DEFAULT '0', flevel INT DEFAULT 1);
CREATE TABLE IF NOT EXISTS t_org_viewschema (fid BIGINT PRIMARY KEY, fviewid BIGINT, fnumber VARCHAR(100), ftreetype VARCHAR(20), fisdefault CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_hrpi_employee (fid BIGINT PRIMARY KEY, fpersonid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_hrpi_preworkexp (fid BIGINT PRIMARY KEY, fpersonid BIGINT, ftradeid BIGINT, fiscurrentversion CHAR(1) DEFAULT '1',
  fisabroadbackground CHAR(1) DEFAULT '0', flength INT DEFAULT 0);
