#!/usr/bin/env bash
# Serves the stub catalogue on 127.0.0.1 and opens ThemeActivity under Robolectric against it.
cd "$(dirname "$0")"
port=${PORT:-8765}
python3 -m http.server "$port" --bind 127.0.0.1 -d stubs/catalogue > /dev/null 2>&1 &
trap 'kill $!' EXIT
sleep 1
mvn -B -q test -Dtest=ShowThemes -Dthemes.base.url="http://127.0.0.1:$port/" 2> /dev/null
