#!/usr/bin/env bash
# Installs what is missing, starts MariaDB and Redis on localhost, and creates the
# database and its user. Idempotent: run it before the tests and before the program.
set -euo pipefail
cd "$(dirname "$0")/.."

DB_NAME="${DB_NAME:-tenant}"
DB_USER="${DB_USER:-tenant}"
DB_PASSWORD="${DB_PASSWORD:-tenant}"

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq mariadb-server redis-server >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS \`${DB_NAME}\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'127.0.0.1';
FLUSH PRIVILEGES;"

if ! redis-cli ping >/dev/null 2>&1; then
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 >/dev/null
    for _ in $(seq 1 30); do redis-cli ping >/dev/null 2>&1 && break; sleep 1; done
fi
echo "MariaDB and Redis are up"
