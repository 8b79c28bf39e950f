#!/usr/bin/env bash
# Start command: builds the app, starts the stand-in server and runs the app from its launcher
# under Robolectric (AppRun), printing the main screen and writing target/inicio.png.
set -euo pipefail
cd "$(dirname "$0")"
rm -f target/inicio.png
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
  | grep -E "^(Screen|Title|Picture|  )|FAIL" || true
test -f target/inicio.png
