#!/usr/bin/env bash
# Starts the app: the stand-in backend (stubs/server) and MainActivity in its host, Robolectric
# (stubs/host/.../StartApp.kt). Prints the texts of the first screen and saves target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/aar-deps.sh
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
