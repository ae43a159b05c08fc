#!/usr/bin/env bash
# Makes R (app and every AAR package) and the resource apk with Debian's aapt.
# Ids are pinned to the values in ResourceIds.java through generated <public> declarations.
set -e
app="$1"; libs="$2"; out="$3"
src="$app/../src/main"
mkdir -p "$out/ids/values" "$out/r"
# Debian's aapt predates the navigation resource type: graphs in res/navigation are packaged as xml
# resources (NavInflater reads either), and R.navigation names them.
stage="$out/res"; rm -rf "$stage"; cp -r "$src/res" "$stage"
if [ -d "$stage/navigation" ]; then mkdir -p "$stage/xml"; mv "$stage"/navigation/* "$stage/xml/" 2>/dev/null || true; rm -rf "$stage/navigation"; fi
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -oE 'int [A-Za-z0-9_]+ = 0x[0-9a-f]+' "$src/java/com/dranetor/app/ResourceIds.java" |
    awk '{printf "  <item type=\"id\" name=\"%s\"/>\n  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", $2, $2, $4}'
  echo '</resources>'
} > "$out/ids/values/public_ids.xml"
args=(); pkgs=()
for d in "$libs"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$stage" -S "$out/ids" "${args[@]}" \
  -A "$src/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"
nav=$(ls "$src/res/navigation" 2>/dev/null | sed -n 's/\.xml$//p' | awk '{printf "        public static final int %s = xml.%s;\n", $1, $1}')
r="$out/r/com/dranetor/app/R.java"
sed -i '$d' "$r"; printf '    public static final class navigation {\n%s\n    }\n}\n' "$nav" >> "$r"
