#!/usr/bin/env bash
# Start: runs the stub server from stubs/, then MainActivity under Robolectric (the host), printing
# the first screen's text and saving target/screen.png. Optional: ./start.sh -Daccount=alice -Dpassword=alice123
set -euo pipefail
cd "$(dirname "$0")"
node stubs/server.js & server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/8080) 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=LaunchMain -Dsurefire.failIfNoSpecifiedTests=false "$@"
