#!/usr/bin/env bash
# Not a stand-in: starts or stops the real Parse service that the app's push and analytics talk to,
# parse-server from the npm registry (package.json; `npm ci` installs it) on
# http://127.0.0.1:1337/parse with parse.ParseApplication's application ID and client key and a
# master key of its own, and its PostgreSQL with the data in target/parse/db (run as the postgres
# user when started by root: PostgreSQL refuses root). Usage: stubs/server/parse.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=$PWD/target/parse
db=$dir/db
pg_port=55432
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
stop() {
    if [ -f "$dir/server.pid" ]; then
        pid=$(cat "$dir/server.pid")
        rm "$dir/server.pid"
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
    [ ! -f "$db/postmaster.pid" ] || as_pg pg_ctl -D "$db" -m fast -w stop >/dev/null
}
case "${1:-}" in
start)
    [ -x node_modules/.bin/parse-server ] || { echo "parse-server is not installed: run npm ci" >&2; exit 1; }
    ! curl -s -o /dev/null http://127.0.0.1:1337/ || { echo "something already listens on 127.0.0.1:1337" >&2; exit 1; }
    mkdir -p "$dir"
    # The postgres user must be able to reach the data folder: open the way where a parent is closed to it.
    if [ "$(id -u)" = 0 ] && ! runuser -u postgres -- test -x "$dir"; then
        d=$dir; while [ "$d" != / ]; do d=$(dirname "$d"); chmod o+x "$d"; done
    fi
    if [ ! -f "$db/PG_VERSION" ]; then
        mkdir -p -m 700 "$db"
        [ "$(id -u)" != 0 ] || chown postgres "$db"
        as_pg initdb -D "$db" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >"$dir/initdb.log"
        new=1
    fi
    as_pg pg_ctl -D "$db" -l "$db/postgres.log" -o "-h 127.0.0.1 -p $pg_port -k '$db'" -w start >/dev/null
    [ -z "${new:-}" ] || as_pg createdb -h 127.0.0.1 -p $pg_port -U postgres parse
    PARSE_SERVER_LOGS_FOLDER=$dir/logs node_modules/.bin/parse-server --appId YOUR_PARSE_APPLICATION_ID \
        --clientKey YOUR_PARSE_CLIENT_KEY --masterKey stoke-sentinel-master \
        --databaseURI postgres://postgres@127.0.0.1:$pg_port/parse --host 127.0.0.1 --port 1337 \
        --mountPath /parse --serverURL http://127.0.0.1:1337/parse >"$dir/server.log" 2>&1 &
    echo $! >"$dir/server.pid"
    for _ in $(seq 60); do
        kill -0 $! 2>/dev/null || break
        ! curl -sf -o /dev/null http://127.0.0.1:1337/parse/health || exit 0
        sleep 0.5
    done
    echo "parse-server did not start; see $dir/server.log" >&2
    stop
    exit 1
    ;;
stop)
    stop
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
