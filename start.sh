#!/usr/bin/env bash
# Starts the app in its host (Robolectric) the way a user opens it; see README.md.
# Usage: ./start.sh [panel=URL] [out=FILE.png] [STEP ...]
set -euo pipefail
cd "$(dirname "$0")"
panel=""; out="$PWD/screen.png"
steps=$(mktemp)
for arg in "$@"; do
  case "$arg" in
    panel=*) panel=${arg#panel=} ;;
    out=*) out=$(realpath -m "${arg#out=}") ;;
    *) printf '%s\n' "$arg" >> "$steps" ;;
  esac
done
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.args="$steps" -Dpanel.url="$panel" -Dstart.out="$out" 2>&1 \
  | grep -v -e '^\[0m' -e 'WARNING: ' -e '^SLF4J' || true
rm -f "$steps"
