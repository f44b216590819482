-- Tables of a dataset. Run on the first use of a dataset in a server; every statement may run again.
CREATE TABLE IF NOT EXISTS users (
	login VARCHAR(255) PRIMARY KEY,
	password VARCHAR(32) NOT NULL
);
-- admin with the empty password (passwords are stored as MD5)
MERGE INTO users KEY(login) VALUES ('admin', 'd41d8cd98f00b204e9800998ecf8427e');
