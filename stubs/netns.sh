#!/usr/bin/env bash
# The stand-in server's test host for discovery: the app binds UDP 6220 itself, so the server
# answers discovery from a network namespace of its own ("grandchef-srv"), joined to this machine
# by a veth pair: 10.61.20.1 on this side, 10.61.20.2 on the server's. Needs root and iproute2.
#   stubs/netns.sh up       makes the namespace and the pair (once)
#   stubs/netns.sh server   runs the stand-in there on 10.61.20.2:8080, with discovery
#   stubs/netns.sh down     removes them
set -euo pipefail
cd "$(dirname "$0")/.."
NS=grandchef-srv
case "${1:-}" in
  up)
    ip netns list | grep -qw "$NS" && exit 0
    ip netns add "$NS"
    ip link add gc-host type veth peer name gc-srv
    ip link set gc-srv netns "$NS"
    ip addr add 10.61.20.1/24 dev gc-host
    ip link set gc-host up
    ip netns exec "$NS" ip addr add 10.61.20.2/24 dev gc-srv
    ip netns exec "$NS" ip link set gc-srv up
    ip netns exec "$NS" ip link set lo up
    ;;
  server)
    jar=$(find "$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2" -name '*.jar' | head -1)
    exec ip netns exec "$NS" java -cp "target/test-classes:$jar" posserver.PosServer 10.61.20.2 8080 --discovery
    ;;
  down)
    ip netns del "$NS" 2>/dev/null || true
    ip link del gc-host 2>/dev/null || true
    ;;
  *)
    echo "usage: $0 up|server|down" >&2
    exit 2
    ;;
esac
