#!/usr/bin/env bash
# Starts the stand-ins: Debian's PostgreSQL with the schema, and stubs/server.py on 127.0.0.1:54380
# (the address that pom.xml hands the app). Running it again leaves what already runs.
set -euo pipefail
cd "$(dirname "$0")/.."
DATA=${TORDEVEL_STUBS_DATA:-$PWD/target/stubs-data}
PGDATA=${TORDEVEL_PGDATA:-/tmp/tordevel-pg}
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
PSQL="psql -h /tmp -p 54381 -U postgres -q -v ON_ERROR_STOP=1"
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA" && { [ "$(id -u)" != 0 ] || chown postgres "$PGDATA"; }
  as_postgres "$BIN/initdb" -D "$PGDATA" -U postgres -A trust > /dev/null
fi
if ! as_postgres "$BIN/pg_ctl" -D "$PGDATA" status > /dev/null; then
  as_postgres "$BIN/pg_ctl" -D "$PGDATA" -w -l "$PGDATA/log" -o "-p 54381 -k /tmp -c listen_addresses=''" start > /dev/null
fi
mkdir -p "$DATA"
if ! curl -sf http://127.0.0.1:54380/health > /dev/null; then
  # A new start begins with an empty database and the current schema.
  $PSQL -d postgres -c 'drop database if exists tordevel' -c 'create database tordevel'
  $PSQL -d tordevel -f stubs/auth.sql -f src/main/supabase/schema.sql
  nohup /usr/bin/python3 stubs/server.py 54380 "$DATA" "host=/tmp port=54381 user=postgres dbname=tordevel" \
    > "$DATA/server.log" 2>&1 &
  for _ in $(seq 50); do curl -sf http://127.0.0.1:54380/health > /dev/null && break; sleep 0.2; done
fi
echo "stand-ins on http://127.0.0.1:54380, data in $DATA"
