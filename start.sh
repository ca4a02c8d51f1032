#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main valvatec.ValvaTec
