#!/usr/bin/env bash
# Starts the server stand-in (stubs/server) and runs the app under Robolectric against it: the
# launcher signs in with the uid and session given, the game named is tapped, the activities it
# starts are followed for a while; the log goes to stdout and a PNG of each screen into run-out/.
# usage: bash scripts/run.sh <game name> [uid] [session] [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
game=${1:?game name}; uid=${2:-10001}; session=${3:-good-session}; seconds=${4:-60}
[ -f target/resources.ap_ ] || bash scripts/prepare.sh
log=$(mktemp)
java stubs/server/AvgServer.java 0 stubs/server/data > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1 100); do port=$(sed -n 's/.*127\.0\.0\.1:\([0-9]*\).*/\1/p' "$log" | head -1); [ -n "$port" ] && break; sleep 0.2; done
[ -n "$port" ] || { cat "$log"; echo "the server stand-in did not start" >&2; exit 1; }
echo "server stand-in on http://127.0.0.1:$port"
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Davg.server="http://127.0.0.1:$port" -Drun.game="$game" -Drun.uid="$uid" -Drun.session="$session" \
  -Drun.seconds="$seconds" -Drun.out="$PWD/run-out" -DtrimStackTrace=false
echo "--- server stand-in log"
cat "$log"
