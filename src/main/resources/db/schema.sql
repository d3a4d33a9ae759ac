-- Schema of the belroria database (MariaDB/MySQL, run with lower_case_table_names=1).
-- Loaded by bin/db-setup.sh; every statement may run again on an existing database.

CREATE TABLE IF NOT EXISTS BOOKINFO (
	TEXTCODE varchar(50) NOT NULL PRIMARY KEY,
	IS_CONTROLLED bool DEFAULT FALSE,
	SHOWEVENS bool DEFAULT TRUE,
	STATIC_INDEX_WRITTEN datetime
);
