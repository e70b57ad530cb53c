#!/usr/bin/env bash
# Starts the transcoding server stand-in (stubs/proxy) and the browser MIDlet in MicroEmulator's window.
# Usage: ./start.sh [proxy port, default 8089]. Build first: mvn -B -q package -DskipTests
set -e
cd "$(dirname "$0")"
PORT=${1:-8089}
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" proxy.TranscodingServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
RUN=()
[ -n "$DISPLAY" ] || RUN=(xvfb-run -a -s "-screen 0 800x600x24")
"${RUN[@]}" java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" \
    org.microemu.app.Main --appclassloader system WebClient
