#!/usr/bin/env bash
# Unpack every *.aar under SRC (laid out by maven-dependency-plugin copy-dependencies with
# useRepositoryLayout) into DEST/<group path>/<artifactId>/<version>/ (one dir per AAR, so
# android.arch.core:runtime and android.arch.lifecycle:runtime do not clash).
# The JDK's jar tool is used when unzip is absent (no extra package needed).
set -euo pipefail
SRC="$1"; DEST="$2"; JAVA_HOME_DIR="${3:-${JAVA_HOME:-}}"
[ -d "$SRC" ] || exit 0
JAR="jar"; [ -n "$JAVA_HOME_DIR" ] && [ -x "$JAVA_HOME_DIR/bin/jar" ] && JAR="$JAVA_HOME_DIR/bin/jar"
while IFS= read -r -d '' aar; do
  rel=$(dirname "${aar#"$SRC"/}")
  out="$DEST/$rel"
  [ -f "$out/.unpacked" ] && [ "$out/.unpacked" -nt "$aar" ] && continue
  rm -rf "$out"; mkdir -p "$out"
  if command -v unzip >/dev/null; then unzip -q -o "$aar" -d "$out"; else (cd "$out" && "$JAR" xf "$aar"); fi
  touch "$out/.unpacked"
done < <(find "$SRC" -name '*.aar' -print0)
