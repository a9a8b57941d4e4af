#!/usr/bin/env bash
# Starts a local stand-in for the restaurant back office's PostgreSQL database.
#
#   stubs/db/start.sh DATADIR [--seed]    create (if needed) and start the cluster, load schema
#   stubs/db/start.sh DATADIR --stop      stop it
#
# Connection (what to type into the app's settings):
#   host 127.0.0.1, port $PGPORT (default 5432)
#   database infoluck, user obvitia, password obvitia   (override with STUB_DB_NAME,
#   STUB_DB_USER, STUB_DB_PASSWORD; keep them lower case, the app lower-cases them)
#
# Uses Debian's PostgreSQL 15 binaries (/usr/lib/postgresql/15/bin, apt package postgresql-15).
# TCP on 127.0.0.1 only, with scram-sha-256 password authentication; the Unix socket lives in
# DATADIR and allows only the cluster's own OS user (peer). Run as root, the server runs as the
# postgres user and DATADIR is chowned to it. The server log is DATADIR/server.log.
# With the cluster already running and loaded, a second call just prints the connection and
# returns. schema.sql (and seed.sql with --seed) are loaded once, into a new database; to start
# again from scratch: --stop, then remove DATADIR.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PGBIN="${PGBIN:-/usr/lib/postgresql/15/bin}"
PORT="${PGPORT:-5432}"
DB_NAME="${STUB_DB_NAME:-infoluck}"
DB_USER="${STUB_DB_USER:-obvitia}"
DB_PASSWORD="${STUB_DB_PASSWORD:-obvitia}"

usage() { echo "usage: $0 DATADIR [--seed | --stop]" >&2; exit 2; }
[ $# -ge 1 ] || usage
DATADIR="$(realpath -m -- "$1")"; shift
SEED=0; STOP=0
for a in "$@"; do
  case "$a" in
    --seed) SEED=1 ;;
    --stop) STOP=1 ;;
    *) usage ;;
  esac
done
LOG="$DATADIR/server.log"
MARK="$DATADIR/.stub_loaded"

# Run a server binary as the cluster's OS user.
if [ "$(id -u)" = 0 ]; then
  OSUSER=postgres
  as_owner() { runuser -u postgres -- "$@"; }
else
  OSUSER="$(id -un)"
  as_owner() { "$@"; }
fi

running() { [ -f "$DATADIR/PG_VERSION" ] && as_owner "$PGBIN/pg_ctl" -D "$DATADIR" status >/dev/null 2>&1; }

if [ "$STOP" = 1 ]; then
  if running; then
    as_owner "$PGBIN/pg_ctl" -D "$DATADIR" -w -m fast stop
  else
    echo "start.sh: no server running in $DATADIR"
  fi
  exit 0
fi

info() {
  echo "PostgreSQL stand-in running: host 127.0.0.1 port $1 database $DB_NAME user $DB_USER password $DB_PASSWORD (log $LOG)"
}

if running && [ -f "$MARK" ]; then
  info "$(sed -n 4p "$DATADIR/postmaster.pid")"
  exit 0
fi

# 1. Cluster.
if [ ! -f "$DATADIR/PG_VERSION" ]; then
  if [ -d "$DATADIR" ] && [ -n "$(ls -A "$DATADIR")" ]; then
    echo "start.sh: $DATADIR exists, is not empty and holds no cluster" >&2; exit 1
  fi
  mkdir -p "$DATADIR"
  if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$DATADIR"; fi
  chmod 700 "$DATADIR"
  as_owner "$PGBIN/initdb" -D "$DATADIR" -U "$OSUSER" -E UTF8 --locale=C \
      --auth-local=peer --auth-host=scram-sha-256 >/dev/null
  cat > "$DATADIR/pg_hba.conf" <<'EOF'
# TYPE  DATABASE  USER  ADDRESS       METHOD
local   all       all                 peer
host    all       all   127.0.0.1/32  scram-sha-256
EOF
  cat >> "$DATADIR/postgresql.conf" <<EOF

# stubs/db/start.sh
listen_addresses = '127.0.0.1'
port = $PORT
unix_socket_directories = '$DATADIR'
password_encryption = 'scram-sha-256'
EOF
  if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$DATADIR/pg_hba.conf" "$DATADIR/postgresql.conf"; fi
fi

# 2. Server.
if ! running; then
  if [ "$(id -u)" = 0 ]; then touch "$LOG"; chown postgres:postgres "$LOG"; fi
  as_owner "$PGBIN/pg_ctl" -D "$DATADIR" -l "$LOG" -w -t 60 -o "-p $PORT" start >/dev/null \
    || { echo "start.sh: server did not start; last lines of $LOG:" >&2; tail -n 20 "$LOG" >&2; exit 1; }
fi
PORT="$(sed -n 4p "$DATADIR/postmaster.pid")"
if [ -f "$MARK" ]; then info "$PORT"; exit 0; fi

# 3. Role and database (as the superuser, over the socket).
admin() { as_owner env PGOPTIONS='-c client_min_messages=warning' "$PGBIN/psql" -X -q -v ON_ERROR_STOP=1 -h "$DATADIR" -p "$PORT" -U "$OSUSER" -d postgres "$@"; }
admin -v role="$DB_USER" -v pw="$DB_PASSWORD" <<'EOF'
SELECT format('CREATE ROLE %I LOGIN', :'role') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'role', :'pw') \gexec
EOF
admin -v db="$DB_NAME" -v role="$DB_USER" <<'EOF'
SELECT format('DROP DATABASE IF EXISTS %I', :'db') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role') \gexec
EOF

# 4. Schema and seed, as the app's role over TCP (which also proves password login works).
load() {
  PGPASSWORD="$DB_PASSWORD" "$PGBIN/psql" -X -q -v ON_ERROR_STOP=1 --single-transaction \
    -h 127.0.0.1 -p "$PORT" -U "$DB_USER" -d "$DB_NAME" -f "$1" >/dev/null
}
load "$HERE/schema.sql"
what="schema loaded"
if [ "$SEED" = 1 ]; then load "$HERE/seed.sql"; what="$what, seeded"; fi
echo "$what" > "$MARK"
info "$PORT"
