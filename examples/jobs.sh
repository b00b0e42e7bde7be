#!/usr/bin/env bash
# Runs one service job of examples/Jobs.java against the stand-ins started by stubs/start.sh.
# BLOBSTORE is the jclouds filesystem base folder (empty: none, for a localStorage policy).
set -euo pipefail
cd "$(dirname "$0")/.."
BLOBSTORE=${BLOBSTORE-/tmp/privacygateway/blobstore}
java --add-opens java.base/java.lang=ALL-UNNAMED ${BLOBSTORE:+-Djclouds.filesystem.basedir=$BLOBSTORE} \
  -cp "target/classes:target/test-classes:$(cat target/stubs.classpath)" Jobs "$@"
