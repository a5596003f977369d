#!/bin/sh
# Start commands.
#   ./run.sh build    compile the client and the stand-ins (and run the tests)
#   ./run.sh server   start the stand-in game server on the port that setup.ini names
#   ./run.sh client   open the client MIDlet in MicroEmulator's phone window (under Xvfb when there is no display)
set -e
cd "$(dirname "$0")"
classpath() {
    [ -d target/classes ] || mvn -q -DskipTests package >&2
    [ -f target/emulator.classpath ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath -Dmdep.includeScope=provided >&2
    echo "$(cat target/emulator.classpath):target/classes"
}
case "$1" in
    build) mvn -q package ;;
    server) exec java -Djava.awt.headless=true -cp "$(classpath)" standin.GameServer ;;
    client)
        CP="$(classpath)"
        if [ -z "$DISPLAY" ]; then
            exec xvfb-run -a -s "-screen 0 800x600x24" java -cp "$CP" org.microemu.app.Main ru.beldabex.IDR
        fi
        exec java -cp "$CP" org.microemu.app.Main ru.beldabex.IDR ;;
    *) echo "usage: $0 build|server|client" >&2; exit 2 ;;
esac
