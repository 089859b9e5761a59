#!/usr/bin/env bash
# Runs a command (the tests, or the app under Robolectric) with the backend stand-in serving at the
# app's own host names: a self-signed certificate made now, BackendStandIn on port 443, and, for
# this command only, a private /etc/hosts that points censo.example, api.example and www.google.es
# at this machine. The machine's own /etc/hosts is left alone.
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(mktemp -d)
server=
trap '[ -n "$server" ] && kill "$server"; rm -rf "$work"' EXIT
keytool -genkeypair -alias stub -keyalg RSA -validity 2 -dname CN=censo.example \
    -ext SAN=dns:censo.example,dns:api.example -keystore "$work/stub.jks" \
    -storepass stubpass -keypass stubpass > /dev/null 2>&1
java stubs/BackendStandIn.java "$work/stub.jks" stubpass stubs "$work/uploads" &
server=$!
until (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null; do
    kill -0 "$server"
    sleep 0.5
done
{ cat /etc/hosts; echo "127.0.0.1 censo.example api.example www.google.es"; } > "$work/hosts"
export STUB_KEYSTORE="$work/stub.jks" STUB_UPLOADS="$work/uploads"
unshare -m sh -c 'mount --bind "$0" /etc/hosts && exec "$@"' "$work/hosts" "$@"
