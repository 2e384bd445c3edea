#!/usr/bin/env bash
# Starts the app: the stand-ins, then MainActivity under Robolectric (start/StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start.sh
bash build.sh test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@" | sed -n '/The first screen shows/,/Screenshot\|No screenshot/p'
