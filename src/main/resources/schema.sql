-- Tables of a dataset. Run on the first use of a dataset in a server; every statement may run again.
CREATE TABLE IF NOT EXISTS users (
	login VARCHAR(255) PRIMARY KEY,
	password VARCHAR(32) NOT NULL
);
-- admin with the empty password (passwords are stored as MD5)
MERGE INTO users KEY(login) VALUES ('admin', 'd41d8cd98f00b204e9800998ecf8427e');
-- Publication planning: ids of new rows come from puc_seq (getNextIds hands them out too)
CREATE SEQUENCE IF NOT EXISTS puc_seq START WITH 1000;
CREATE TABLE IF NOT EXISTS puc_project (
	id BIGINT PRIMARY KEY,
	name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS puc_publicationtype (
	id BIGINT PRIMARY KEY,
	label VARCHAR(255),
	keyname_of_entity VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS puc_publication (
	id BIGINT PRIMARY KEY,
	label VARCHAR(255),
	publicationtype_id BIGINT,
	project_id BIGINT,
	publication_id BIGINT,
	sort INT DEFAULT 0,
	active INT DEFAULT 1,
	description VARCHAR(4000),
	deleted INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS puc_document (
	id BIGINT PRIMARY KEY,
	label VARCHAR(1024),
	label2 VARCHAR(1024) DEFAULT '',
	handlingkey VARCHAR(255),
	sort INT DEFAULT 0,
	description VARCHAR(4000),
	publication_id BIGINT,
	active INT DEFAULT 1,
	deleted INT DEFAULT 0,
	ismaster INT DEFAULT 0,
	masterdocument_id VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS puc_file (
	id BIGINT PRIMARY KEY,
	document_id BIGINT,
	label VARCHAR(1024),
	description VARCHAR(4000),
	filename VARCHAR(1024),
	filepath VARCHAR(4000),
	masterfilename VARCHAR(1024),
	masterfilepath VARCHAR(4000),
	filetype VARCHAR(32),
	foreignsystemkey VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS puc_page (
	id BIGINT PRIMARY KEY,
	label VARCHAR(255),
	document_id BIGINT,
	sort INT DEFAULT 0,
	deleted INT DEFAULT 0,
	spread_id INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS puc_preview (
	id BIGINT PRIMARY KEY,
	puc_page_id BIGINT,
	preview BLOB
);
CREATE TABLE IF NOT EXISTS puc_pagenote (
	id BIGINT PRIMARY KEY,
	page_id BIGINT,
	txt VARCHAR(4000),
	posx DOUBLE DEFAULT 0,
	posy DOUBLE DEFAULT 0,
	width DOUBLE DEFAULT 0,
	height DOUBLE DEFAULT 0,
	visible INT DEFAULT 1
);
-- the records (products) shown in a document, for getDocumentList with forpreview
CREATE TABLE IF NOT EXISTS puc_document_record (
	document_id BIGINT,
	id1 VARCHAR(255),
	id2 VARCHAR(255),
	id3 VARCHAR(255),
	stringid VARCHAR(255)
);
-- panel statements: SELECTs with named parameters (:name), run by execPanelstatement
CREATE TABLE IF NOT EXISTS puc_panelstatement (
	id BIGINT PRIMARY KEY,
	statement VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS menu_item (
	id BIGINT PRIMARY KEY,
	module_name VARCHAR(255),
	label VARCHAR(255),
	action VARCHAR(1024),
	sort INT DEFAULT 0
);
-- workflow: the states an object of an entity (table) can be in, by type, and the state of each object
CREATE TABLE IF NOT EXISTS wfm_status (
	id BIGINT PRIMARY KEY,
	keyname_of_entity VARCHAR(255),
	type VARCHAR(255),
	label VARCHAR(255),
	sort INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS wfm_status_of_object (
	id BIGINT PRIMARY KEY,
	wfm_status_id BIGINT,
	object_id BIGINT,
	table_name VARCHAR(255),
	publication_id BIGINT
);
MERGE INTO wfm_status KEY(id) VALUES (1, 'puc_document', 'document', 'new', 1);
MERGE INTO wfm_status KEY(id) VALUES (2, 'puc_document', 'document', 'in progress', 2);
MERGE INTO wfm_status KEY(id) VALUES (3, 'puc_document', 'document', 'done', 3);
MERGE INTO wfm_status KEY(id) VALUES (4, 'puc_document', 'masterdocument', 'new', 1);
MERGE INTO wfm_status KEY(id) VALUES (5, 'puc_document', 'masterdocument', 'released', 2);
-- Workflow processes and their work items on objects (rows of other tables)
CREATE TABLE IF NOT EXISTS wfm_process (
	id BIGINT PRIMARY KEY,
	label VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS wfm_workitem (
	id BIGINT PRIMARY KEY,
	wfm_process_id BIGINT,
	object_id BIGINT,
	table_name VARCHAR(255),
	started INT DEFAULT 0
);
MERGE INTO wfm_process KEY(id) VALUES (1, 'review');
MERGE INTO wfm_process KEY(id) VALUES (2, 'approval');
-- Import module, the staging area: import sets and their tasks, data sources, methods, profiles, DTDs, runs and logs
CREATE TABLE IF NOT EXISTS imp_importset (
	id INT AUTO_INCREMENT PRIMARY KEY,
	description VARCHAR(4000),
	language VARCHAR(255),
	client VARCHAR(255),
	country VARCHAR(255),
	dependent_task VARCHAR(255),
	start_imm VARCHAR(32),
	start_date VARCHAR(32),
	start_time VARCHAR(32),
	profile_id INT
);
CREATE TABLE IF NOT EXISTS imp_task (
	id INT AUTO_INCREMENT PRIMARY KEY,
	import_id INT NOT NULL,
	task_name VARCHAR(255),
	file_name VARCHAR(1024),
	data_source_id INT,
	target_source_id INT,
	import_method_id INT,
	sort INT,
	status VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS imp_datasource (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	connection_string VARCHAR(1024),
	"user" VARCHAR(255),
	password VARCHAR(255),
	db_name VARCHAR(255),
	imp_exp VARCHAR(32),
	connection_type VARCHAR(255),
	client_language VARCHAR(255),
	client VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS imp_impmethod (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	step1class VARCHAR(1024),
	step2class VARCHAR(1024),
	step3class VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS imp_profile (
	id INT AUTO_INCREMENT PRIMARY KEY,
	client_id INT,
	label VARCHAR(255),
	description VARCHAR(4000),
	imp_language VARCHAR(255),
	imp_country VARCHAR(255),
	imp_description VARCHAR(4000),
	imp_dependent_task VARCHAR(255),
	imp_start_imm VARCHAR(32),
	start_date VARCHAR(32),
	start_time VARCHAR(32),
	task_name VARCHAR(255),
	file_name VARCHAR(1024),
	data_source_id INT,
	target_data_source_id INT,
	import_method_id INT,
	sort INT,
	status VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS imp_dtd (
	id INT AUTO_INCREMENT PRIMARY KEY,
	dtd_name VARCHAR(255),
	dtd CLOB
);
CREATE TABLE IF NOT EXISTS imp_dtdxprofile (
	id INT AUTO_INCREMENT PRIMARY KEY,
	profile_id INT,
	dtd_id INT
);
-- one row per task and run (run_id is the id of the run's LogInfo); records is the progress
CREATE TABLE IF NOT EXISTS imp_rundetail (
	id INT AUTO_INCREMENT PRIMARY KEY,
	run_id VARCHAR(36),
	import_id INT,
	task_id INT,
	task_name VARCHAR(255),
	status VARCHAR(32),
	records INT,
	total INT,
	message VARCHAR(4000),
	started_on VARCHAR(32),
	ended_on VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS imp_log (
	id INT AUTO_INCREMENT PRIMARY KEY,
	import_id INT,
	task_id INT,
	log_data VARCHAR(4000),
	log_type VARCHAR(32),
	created_on VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS languages (
	id INT PRIMARY KEY,
	code VARCHAR(8),
	name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS countries (
	id INT PRIMARY KEY,
	code VARCHAR(8),
	name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS clients (
	id INT PRIMARY KEY,
	name VARCHAR(255)
);
MERGE INTO languages KEY(id) VALUES (1, 'de', 'German'), (2, 'en', 'English'), (3, 'fr', 'French');
MERGE INTO countries KEY(id) VALUES (1, 'DE', 'Germany'), (2, 'AT', 'Austria'), (3, 'CH', 'Switzerland');
MERGE INTO clients KEY(id) VALUES (1, 'Default client');
-- saved filters of a window with their positions (conditions), filter controls of a window with their properties
CREATE TABLE IF NOT EXISTS filters (
	id INT AUTO_INCREMENT PRIMARY KEY,
	label VARCHAR(255),
	description VARCHAR(4000),
	window_id VARCHAR(255),
	user_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS filters_pos (
	id INT AUTO_INCREMENT PRIMARY KEY,
	filter_id INT NOT NULL,
	table_name VARCHAR(255),
	column_name VARCHAR(255),
	operator VARCHAR(16),
	"value" VARCHAR(4000),
	sort INT,
	description VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS filter_controls (
	id INT AUTO_INCREMENT PRIMARY KEY,
	control_type VARCHAR(255),
	description VARCHAR(4000),
	search_filter_flag VARCHAR(32),
	sort INT,
	window_id VARCHAR(255),
	user_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS filter_control_props (
	id INT AUTO_INCREMENT PRIMARY KEY,
	control_id INT NOT NULL,
	property_name VARCHAR(255),
	property_value VARCHAR(4000)
);
-- Standard database: templates and page templates (with their previews), grids, find statements, placeholders, selections
CREATE TABLE IF NOT EXISTS templates (
	id INT PRIMARY KEY,
	name VARCHAR(255),
	preview BLOB
);
CREATE TABLE IF NOT EXISTS pagetemplates (
	id INT PRIMARY KEY,
	name VARCHAR(255),
	preview BLOB
);
CREATE TABLE IF NOT EXISTS grids (
	id INT PRIMARY KEY,
	name VARCHAR(255),
	pagetemplate_id INT
);
CREATE TABLE IF NOT EXISTS findstatements (
	id INT PRIMARY KEY,
	class_id INT,
	name VARCHAR(255),
	statement VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS placeholders (
	id INT PRIMARY KEY,
	name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS selections (
	id INT AUTO_INCREMENT PRIMARY KEY,
	selection_id VARCHAR(255),
	id1 INT,
	id2 INT,
	id3 INT,
	string_id VARCHAR(255),
	sort INT,
	template_id INT
);
MERGE INTO templates KEY(id) VALUES (1, 'Product 1 column', X'47494638396101000100800000000000FFFFFF21F90401000000002C00000000010001000002024401003B'), (2, 'Product 2 columns', NULL), (3, 'Price table', NULL);
MERGE INTO pagetemplates KEY(id) VALUES (1, 'A4 portrait', X'47494638396101000100800000000000FFFFFF21F90401000000002C00000000010001000002024401003B'), (2, 'A4 landscape', NULL);
MERGE INTO grids KEY(id) VALUES (1, '3 columns', 1), (2, '5 columns', 2);
MERGE INTO findstatements KEY(id) VALUES (1, 3, 'Containers by keyname', 'SELECT id AS id1, 0 AS id2, 0 AS id3, '''' AS stringid, keyname AS name FROM containers WHERE keyname LIKE :search'), (2, 4, 'Attributes by value', 'SELECT container_id AS id1, infoobject_id AS id2, id AS id3, "value" AS stringid, keyname AS name FROM attributes WHERE "value" LIKE :search');
MERGE INTO placeholders KEY(id) VALUES (1, 'Product name'), (2, 'Price');
-- the structure the imports write (import_id is the import set's dataset and id, as 'demo/12'; '' for rows no import wrote); parent_id nests
CREATE TABLE IF NOT EXISTS containers (
	id INT AUTO_INCREMENT PRIMARY KEY,
	keyname VARCHAR(255),
	parent_id INT,
	import_id VARCHAR(255) DEFAULT '' NOT NULL
);
CREATE TABLE IF NOT EXISTS infoobjects (
	id INT AUTO_INCREMENT PRIMARY KEY,
	keyname VARCHAR(255),
	container_id INT,
	parent_id INT,
	import_id VARCHAR(255) DEFAULT '' NOT NULL
);
CREATE TABLE IF NOT EXISTS attributes (
	id INT AUTO_INCREMENT PRIMARY KEY,
	keyname VARCHAR(255),
	"value" VARCHAR(4000),
	container_id INT,
	infoobject_id INT,
	parent_id INT,
	import_id VARCHAR(255) DEFAULT '' NOT NULL
);
-- panel statement 55 (compareStructures' default): the containers, infoobjects and attributes below a node (id1, id2, id3)
CREATE TABLE IF NOT EXISTS puc_panelstatement (
	id BIGINT PRIMARY KEY,
	statement VARCHAR(4000)
);
MERGE INTO puc_panelstatement KEY(id) VALUES (55, 'SELECT id AS id1, 0 AS id2, 0 AS id3, '''' AS stringid, keyname AS name, ''container'' AS type FROM containers WHERE COALESCE(parent_id, 0) = :id1 AND :id2 = 0 AND :id3 = 0 AND (import_id = :importID OR :importID = '''') UNION ALL SELECT container_id, id, 0, '''', keyname, ''infoobject'' FROM infoobjects WHERE container_id = :id1 AND COALESCE(parent_id, 0) = :id2 AND :id3 = 0 AND (import_id = :importID OR :importID = '''') UNION ALL SELECT container_id, COALESCE(infoobject_id, 0), id, "value", keyname, ''attribute'' FROM attributes WHERE container_id = :id1 AND COALESCE(infoobject_id, 0) = :id2 AND COALESCE(parent_id, 0) = :id3 AND (import_id = :importID OR :importID = '''') ORDER BY type, name');
