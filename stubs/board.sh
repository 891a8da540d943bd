#!/bin/sh
# Starts the USBoard stand-in (USBoardStub.java, not the real device) behind a pseudo-terminal
# whose link is the path given, /dev/ttyUSB0 if none. Sensor and analog values come from
# USBOARD_SENSORS and USBOARD_ANALOG. Runs until stopped.
here=$(cd "$(dirname "$0")" && pwd)
exec socat PTY,link="${1:-/dev/ttyUSB0}",raw,echo=0 EXEC:"java $here/USBoardStub.java"
