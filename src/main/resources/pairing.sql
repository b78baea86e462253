-- Schema of the pairing database: the platforms, and the routing of each customer login to one.
CREATE TABLE IF NOT EXISTS mapping_pfs (
	pfs_id INT NOT NULL PRIMARY KEY,
	plateformid_string VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS routing (
	login VARCHAR(64) NOT NULL PRIMARY KEY,
	giaddr VARCHAR(64) NOT NULL DEFAULT '',
	icc VARCHAR(64) NOT NULL DEFAULT '',
	pfs INT NOT NULL,
	lastName VARCHAR(64),
	firstName VARCHAR(64),
	phoneNumber VARCHAR(32),
	INDEX (phoneNumber)
);
