#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB and Redis from Debian's packages, then creates the database "gather",
# its user and the tables of src/main/resources/schema.sql. Run as root from anywhere in the checkout.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes
for _ in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
mysql -e "CREATE DATABASE IF NOT EXISTS gather DEFAULT CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'gather'@'localhost' IDENTIFIED BY 'gather';
  CREATE USER IF NOT EXISTS 'gather'@'127.0.0.1' IDENTIFIED BY 'gather';
  GRANT ALL ON gather.* TO 'gather'@'localhost';
  GRANT ALL ON gather.* TO 'gather'@'127.0.0.1';"
mysql gather < src/main/resources/schema.sql
