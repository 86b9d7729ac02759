#!/usr/bin/env bash
# Installs what is missing, starts MariaDB, Redis and the outside-services stand-in on
# localhost, and creates the database and its user. Idempotent: run it before the tests and
# before the program.
set -euo pipefail
cd "$(dirname "$0")/.."

DB_NAME="${DB_NAME:-tenant}"
DB_USER="${DB_USER:-tenant}"
DB_PASSWORD="${DB_PASSWORD:-tenant}"

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null || ! command -v python3 >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq mariadb-server redis-server python3 >/dev/null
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
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save '' >/dev/null
    for _ in $(seq 1 30); do redis-cli ping >/dev/null 2>&1 && break; sleep 1; done
fi

# The stand-in for the message, action-trail and terminal services (stubs/standin/standin.py).
STANDIN_PORT="${STANDIN_PORT:-18080}"
standin_up() { (exec 3<>"/dev/tcp/127.0.0.1/${STANDIN_PORT}") 2>/dev/null; }
if ! standin_up; then
    (nohup python3 stubs/standin/standin.py --port "$STANDIN_PORT" >stubs/standin/standin.log 2>&1 &)
    for _ in $(seq 1 30); do standin_up && break; sleep 1; done
fi
echo "MariaDB, Redis and the stand-in (port ${STANDIN_PORT}) are up"
