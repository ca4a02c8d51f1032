#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in for the online servers (stubs/GameServers.java) on
# 127.0.0.1:$STUB_PORT, and starts the MIDlet in MicroEmulator's window with the JVM's HTTP
# proxy pointed at the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
port=${STUB_PORT:-8099}
mvn -B -q package -DskipTests
java stubs/GameServers.java "$port" &
stub=$!
trap 'kill $stub' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main valvatec.ValvaTec
