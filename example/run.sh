#!/usr/bin/env bash
# Starts the stand-in OIM database with example/sample-data.sql, runs example/LookupUser.java for the
# login given (jdoe when none is), and stops the database. Run the README's build command first.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-oimdb.sh example/sample-data.sql
trap 'bash stubs/start-oimdb.sh stop >/dev/null' EXIT
java -cp "$(cat stubs/target/classpath):stubs/target/oimdb-stubs-1.0.jar:target/oimdb-1.0.jar" \
  example/LookupUser.java "${1:-jdoe}"
