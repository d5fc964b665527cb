#!/usr/bin/env bash
# Starts the app as a waiter meets it: the stand-in server runs on its test host (stubs/netns.sh)
# and LoginActivity starts from the launcher under Robolectric, with CustomApplication; it finds the
# server by discovery, checks the status and shows the login form. Needs root and iproute2.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test -Dtest='LoginJobsTest#launcherFindsTheServerByDiscoveryAndChecksTheStatus' | grep -E '^GrandChef:|Tests run:|BUILD'
