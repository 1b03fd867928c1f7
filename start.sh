#!/usr/bin/env bash
# Starts the app in its host (Robolectric) the way a user opens it; see README.md.
# Usage: ./start.sh [panel=URL] [out=FILE.png] [STEP ...]
set -euo pipefail
cd "$(dirname "$0")"
panel=""; out="$PWD/screen.png"; props=()
steps=$(mktemp)
for arg in "$@"; do
  case "$arg" in
    panel=*) panel=${arg#panel=} ;;
    out=*) out=$(realpath -m "${arg#out=}") ;;
    -D*) props+=("$arg") ;;
    *) printf '%s\n' "$arg" >> "$steps" ;;
  esac
done
log=$(mktemp)
status=0
mvn -q -B test "${props[@]}" -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.args="$steps" -Dpanel.url="$panel" -Dstart.out="$out" > "$log" 2>&1 || status=$?
grep -v -e 'WARNING: ' -e '^SLF4J' -e 'WARN: Android SDK 3[67]' "$log" | sed 's/\x1b\[0m//g'
rm -f "$steps" "$log"
exit $status
