#!/usr/bin/env bash
# Starts DINER2 the way a player meets it: builds the jar if it is missing or older than the
# sources, starts the two
# stand-ins (stubs/LicenseServer.java on 127.0.0.1:18080, stubs/UpgradeServer.java on
# 127.0.0.1:18081, their logs in target/*.log), then runs the MIDlet from target/Game_DINER2_1P.jad
# in a MicroEmulator window. With --headless it runs MicroEmulator's headless host instead.
# The stand-ins stop when the emulator exits.
set -euo pipefail
cd "$(dirname "$0")"
jar=target/Game_DINER2_1P.jar
if [ ! -f $jar ] || [ ! -f target/Game_DINER2_1P.jad ] || [ -n "$(find src/main pom.xml -newer $jar -print -quit)" ]; then
  mvn -q -B -Dstyle.color=never package -DskipTests
fi
if [ ! -s target/runtime-classpath.txt ] || [ pom.xml -nt target/runtime-classpath.txt ]; then
  mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
fi
cp=$(cat target/runtime-classpath.txt)
java stubs/LicenseServer.java > target/license-stub.log 2>&1 &
lic=$!
java stubs/UpgradeServer.java > target/upgrade-stub.log 2>&1 &
upg=$!
tail -q -n +1 -F target/license-stub.log target/upgrade-stub.log 2>/dev/null &
logs=$!
trap 'kill $lic $upg $logs 2>/dev/null || true' EXIT
for i in $(seq 1 100); do
  grep -q listening target/license-stub.log 2>/dev/null && grep -q listening target/upgrade-stub.log 2>/dev/null && break
  sleep 0.1
done
if [ "${1:-}" = "--headless" ]; then
  java -Djava.awt.headless=true -cp "$cp" org.microemu.app.Headless --rms memory target/Game_DINER2_1P.jad &
else
  # Main given the .jad would stop at MicroEmulator's launcher list; given the MIDlet class with
  # the JAD's properties and the jar, it starts the game at once.
  java -cp "$cp" org.microemu.app.Main --propertiesjad target/Game_DINER2_1P.jad \
    --appclasspath $jar Game_DINER2_1P &
fi
emu=$!
trap 'kill $lic $upg $logs $emu 2>/dev/null || true' EXIT
wait $emu
