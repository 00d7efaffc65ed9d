#!/usr/bin/env bash
# Builds the reactor and runs the tests in a real workbench under Xvfb.
# Fetches Maven 3.9 (Tycho 4 refuses the machine's 3.8) and installs Xvfb + GTK3 when missing.
#   ./build.sh            clean verify (tests included);  extra args go to Maven (e.g. -DskipTests, -o)
set -euo pipefail
cd "$(dirname "$0")"
MVN_VER=3.9.16
MVN=tools/apache-maven-$MVN_VER/bin/mvn
if [ ! -x "$MVN" ]; then
  mkdir -p tools
  # run outside the reactor: the machine's Maven cannot load the Tycho extension of ./pom.xml
  (cd tools && mvn -q -B dependency:copy -Dartifact=org.apache.maven:apache-maven:$MVN_VER:tar.gz:bin -DoutputDirectory=.)
  tar xzf tools/apache-maven-$MVN_VER-bin.tar.gz -C tools
fi
if ! command -v xvfb-run >/dev/null || ! ldconfig -p | grep -q libgtk-3.so.0; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb xauth libgtk-3-0
fi
exec xvfb-run -a "$MVN" -B clean verify "$@"
