#!/usr/bin/env bash
# Starts the local MariaDB where it is not up (with lower_case_table_names=1, since the code names
# its tables in mixed case), creates the database and user of the shipped settings, and loads the
# schema. Run as root (or a user that may start MariaDB and log in to it as root).
set -e
cd "$(dirname "$0")/.."
conf=/etc/mysql/mariadb.conf.d/99-belroria.cnf
if [ ! -f "$conf" ]; then
	printf '[mysqld]\nlower_case_table_names=1\nsql_mode=NO_ENGINE_SUBSTITUTION\n' > "$conf"
	mysqladmin ping --silent 2>/dev/null && service mariadb restart
fi
mysqladmin ping --silent 2>/dev/null || service mariadb start
mysql -e "CREATE DATABASE IF NOT EXISTS belroria CHARACTER SET utf8;
	CREATE USER IF NOT EXISTS 'belroria'@'localhost' IDENTIFIED BY 'belroria';
	GRANT ALL ON belroria.* TO 'belroria'@'localhost';"
mysql belroria < src/main/resources/db/schema.sql
