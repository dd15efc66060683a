#!/usr/bin/env bash
# Stand-in for the OIM database server: starts an H2 TCP server in Oracle mode on port $OIMDB_PORT
# (default 9092) in the background, with database "oimdb" (user oim, password oim) holding
# stubs/oimdb-schema.sql and the data files named on the command line.
# "bash stubs/start-oimdb.sh stop" stops it.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
port=${OIMDB_PORT:-9092}
[ -f "$stubs/target/classpath" ] || mvn -q -f "$stubs/pom.xml" \
  org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile="$stubs/target/classpath"
cp=$(cat "$stubs/target/classpath")
if [ "${1:-}" = stop ]; then
  exec java -cp "$cp" org.h2.tools.Server -tcpShutdown "tcp://localhost:$port" -tcpPassword oimdb
fi
java -cp "$cp" org.h2.tools.Server -tcp -tcpPort "$port" -tcpPassword oimdb -ifNotExists -baseDir "$stubs/target/oimdb" \
  >"$stubs/target/oimdb.log" 2>&1 &
for i in $(seq 50); do
  (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null && break
  sleep 0.2
done
url="jdbc:h2:tcp://localhost:$port/oimdb;MODE=Oracle"
for script in "$stubs/oimdb-schema.sql" "$@"; do
  java -cp "$cp" org.h2.tools.RunScript -url "$url" -user oim -password oim -script "$script"
done
echo "stand-in OIM database: $url"
