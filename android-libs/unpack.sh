#!/usr/bin/env bash
# Unpacks each copied AAR into target/aar/<name> and its classes.jar into target/classes.
set -e
t="$1"; mkdir -p "$t/classes" "$t/aar"
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar); d="$t/aar/$n"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" 2>/dev/null || true; done
done
exit 0
