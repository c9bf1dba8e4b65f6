#!/usr/bin/env bash
# Installs (when absent), starts and prepares the MariaDB metadb on localhost:3306: the service's database and
# the tests' (<name>_test, made anew each time so every test run starts empty). Each step is safe to repeat.
# The database, user and password can be set with OCP_DB_NAME, OCP_DB_USER and OCP_DB_PASSWORD.
set -euo pipefail
DB_NAME=${OCP_DB_NAME:-ocp_alarm}
DB_USER=${OCP_DB_USER:-ocp}
DB_PASSWORD=${OCP_DB_PASSWORD:-ocp_alarm_pw}

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin -uroot status >/dev/null 2>&1; then
    service mariadb start
fi
for _ in $(seq 1 30); do
    mysqladmin -uroot status >/dev/null 2>&1 && break
    sleep 1
done
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`${DB_NAME}\` DEFAULT CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS \`${DB_NAME}_test\`;
CREATE DATABASE \`${DB_NAME}_test\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`${DB_NAME}_test\`.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON \`${DB_NAME}_test\`.* TO '${DB_USER}'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "metadb ready: ${DB_NAME} on localhost:3306"
