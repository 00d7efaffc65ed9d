#!/usr/bin/env bash
# Builds the reactor (tests skipped) and starts the Eclipse IDE with the plug-in, the stand-ins of
# stubs/ and the example wizard, from the product that releng/com.lorridor.core.ide materializes.
#   ./run-ide.sh                  build + start (needs a DISPLAY; headless: xvfb-run -a ./run-ide.sh)
#   NOBUILD=1 ./run-ide.sh        start the last build;  extra args go to Eclipse (e.g. -clean)
#   IDE_DATA=/some/dir            workspace (default: ./ide-workspace, survives mvn clean)
set -euo pipefail
cd "$(dirname "$0")"
[ -n "${NOBUILD:-}" ] || ./build.sh -q -DskipTests
# the product for this machine's arch (linux/gtk/x86_64 or linux/gtk/aarch64)
P=$(ls -d releng/com.lorridor.core.ide/target/products/com.lorridor.core.ide/linux/gtk/*/ | head -1)
# no native launcher on Maven Central: run the Equinox launcher jar; it reads $P/configuration/config.ini
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -jar "$P"plugins/org.eclipse.equinox.launcher_*.jar \
  -data "${IDE_DATA:-$PWD/ide-workspace}" -consoleLog "$@"
