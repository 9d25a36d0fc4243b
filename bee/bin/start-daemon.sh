#!/bin/sh
# Starts the bee daemon from the bee folder, after `mvn -B package -DskipTests` in the project root.
# usage: bin/start-daemon.sh [settings file, default etc/system.config]; BEE_JAVA_OPTS adds JVM options.
# The DRMAA API jar (Debian's libdrmaa1.0-java) is a system-scope dependency, left out of classpath.txt.
cd "$(dirname "$0")/.." && mkdir -p log && exec java --add-opens java.base/java.lang=ALL-UNNAMED $BEE_JAVA_OPTS \
    -cp "target/bee-1.0.0-SNAPSHOT.jar:$(cat target/classpath.txt):/usr/share/java/drmaa.jar" ch.torrivo.bee.workflowmanager.Main "$@"
