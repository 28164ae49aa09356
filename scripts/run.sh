#!/usr/bin/env bash
# Starts one job after `mvn -B package`: scripts/run.sh <settings.json> <source class> [<transform class>...]
# The code keeps days in China time (UTC+8), so the JVM runs in that zone.
set -euo pipefail
cd "$(dirname "$0")/.."
exec java --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.invoke=ALL-UNNAMED \
  --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED \
  --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/sun.util.calendar=ALL-UNNAMED \
  --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED \
  --add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.base/sun.security.action=ALL-UNNAMED \
  -Duser.timezone=Asia/Shanghai -cp "target/classes:$(cat target/classpath.txt)" com.zw.api.newapi.JobRunner "$@"
