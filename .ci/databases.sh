#!/usr/bin/env bash
# Starts the local MariaDB and PostgreSQL servers and creates the user `imply` (password `imply`)
# and the database `imply_test` on each. Run as root; safe to run again.
set -euo pipefail

if ! mysqladmin ping >/dev/null 2>&1; then
  (service mariadb start || service mysql start) >/dev/null 2>&1 || {
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
  }
  for _ in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS imply_test;
CREATE USER IF NOT EXISTS 'imply'@'localhost' IDENTIFIED BY 'imply';
CREATE USER IF NOT EXISTS 'imply'@'%' IDENTIFIED BY 'imply';
GRANT ALL PRIVILEGES ON *.* TO 'imply'@'localhost' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'imply'@'%' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL

pgver=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q online; then
  pg_lsclusters -h | grep -q . || pg_createcluster "$pgver" main
  pg_ctlcluster "$pgver" main start
fi
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='imply'\"" | grep -q 1 \
  || su postgres -c "psql -c \"CREATE USER imply WITH PASSWORD 'imply' CREATEDB\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='imply_test'\"" | grep -q 1 \
  || su postgres -c "createdb -O imply imply_test"
