#!/usr/bin/env bash
# Starts a throwaway PostgreSQL server on loopback for the tests and the example, from Debian's
# postgresql package (installed where missing). Returns at once when its server is already up.
# Settings, read by the tests and the example too: PGPORT, PGUSER, PGPASSWORD.
set -eu
port=${PGPORT:-54329} user=${PGUSER:-postgres} password=${PGPASSWORD:-postgres}
data=/tmp/rapiddbtest-pg-$port

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
	apt-get update && apt-get install -y postgresql
fi
bin=$(dirname "$(ls /usr/lib/postgresql/*/bin/initdb | sort -V | tail -n 1)")

# The server refuses to run as root, so root hands it to the postgres user.
as_owner() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

as_owner "$bin/pg_isready" -q -h 127.0.0.1 -p "$port" && exit 0

if [ ! -s "$data/PG_VERSION" ]; then
	mkdir -p "$data"
	echo "$password" > "$data.pw"
	[ "$(id -u)" = 0 ] && chown postgres "$data" "$data.pw"
	as_owner "$bin/initdb" -D "$data" -U "$user" --pwfile="$data.pw" --auth=scram-sha-256 >/dev/null
	rm -f "$data.pw"
fi
as_owner "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
	-o "-p $port -c listen_addresses=127.0.0.1 -c unix_socket_directories=$data" start
