#!/usr/bin/env bash
# Starts the stand-ins from stubs/ in the background, then the gateway in Jetty (mvn jetty:run).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p /tmp/privacygateway/mnt
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/stubs.classpath -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/stubs.classpath)" standin.StandIns > target/standins.log 2>&1 &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null || true' EXIT
until grep -q "Stand-ins ready" target/standins.log; do
  kill -0 $STANDINS 2>/dev/null || { cat target/standins.log; exit 1; }
  sleep 1
done
mvn -B jetty:run
