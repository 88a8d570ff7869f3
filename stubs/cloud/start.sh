#!/bin/sh
# Starts the stand-ins for the app's outside servers (AWS, Twilio): see server.js and README.md.
# Installs the npm packages on first use, then runs in the foreground until SIGTERM or stdin closes.
cd "$(dirname "$0")" || exit 1
[ -d node_modules/dynalite ] && [ -d node_modules/s3rver ] || npm ci --no-audit --no-fund >&2 || exit 1
exec node server.js "$@"
