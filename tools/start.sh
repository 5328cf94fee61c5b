#!/usr/bin/env bash
# Starts the app: the stub server of stubs/ on this machine, then MainActivity under Robolectric,
# through the version gate; prints what the screen shows and saves target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
PORT="${PORT:-8480}"
CODE=$(sed -nE 's/.*android:versionCode="([0-9]+)".*/\1/p' src/main/AndroidManifest.xml)
NAME=$(sed -nE 's/.*android:versionName="([^"]+)".*/\1/p' src/main/AndroidManifest.xml)
java stubs/server/stubserver/StubServer.java --port "$PORT" --version-code "$CODE" --version-name "$NAME" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until curl -sf "http://localhost:$PORT/api/app/release" >/dev/null; do sleep 0.5; done
mvn -B -q test -Dtest=AppStart -Djbmvoice.server="http://localhost:$PORT" \
    -Dstub.pbx.extensions="${PBX_EXTENSIONS:-201:senha201,202:senha202}"
