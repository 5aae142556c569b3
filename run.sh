#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator (the MIDlet GMT), with the device file that sends
# the game's key codes. Under a headless machine, run it inside Xvfb (DISPLAY must be set).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/host.cp
exec java -cp "src/host:$(cat target/host.cp)" org.microemu.app.Main \
	--device org/microemu/device/default/motokeys.xml --appclasspath target/classes GMT
