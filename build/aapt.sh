#!/usr/bin/env bash
# Compile the app's res/ together with the res/ of every compile-scope AAR (unpacked by
# maven-dependency-plugin into target/aars), generate R.java for the app package and for
# every library package (--extra-packages), and write the binary resource APK that
# Robolectric's binary resource mode loads (android_resource_apk in test_config.properties).
set -euo pipefail
BASE="$1"
TARGET="$BASE/target"
AARS="$TARGET/aars"
GEN="$TARGET/generated-sources/r"
APK="$TARGET/resources.ap_"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
ASSETS="$TARGET/assets"
FONTS="${FONTS_DIR:-/usr/share/fonts/truetype/dejavu}"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
# app res first: the first -S wins on conflicts, libraries are overlays (--auto-add-overlay)
args=(package -f -m --auto-add-overlay
      -M "$MANIFEST" -I "$FRAMEWORK"
      -S "$BASE/src/main/res" -A "$ASSETS"
      -J "$GEN" -F "$APK")
pkgs=()
while IFS= read -r -d '' man; do
  dir=$(dirname "$man")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  p=$(tr '\n' ' ' < "$man" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
done < <(find "$AARS" -name AndroidManifest.xml -print0 | sort -z)
# the Highcharts stand-in's library R (stubs/java) gets the app's ids, as a library R does
pkgs+=(com.highsoft.highcharts)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
[ -n "$extra" ] && args+=(--extra-packages "$extra")
rm -rf "$GEN" "$ASSETS"; mkdir -p "$GEN" "$ASSETS"
# fonts the code loads from assets: copies of a font this machine has (fonts-dejavu-core), under the names the code gives
[ -f "$FONTS/DejaVuSans.ttf" ] || { echo "$FONTS/DejaVuSans.ttf missing: apt-get install -y fonts-dejavu-core" >&2; exit 1; }
while read -r font; do cp "$FONTS/DejaVuSans.ttf" "$ASSETS/$font"; done < "$BASE/src/main/assets-fonts.txt"
echo "aapt ${args[*]}" > "$TARGET/aapt-command.txt"
aapt "${args[@]}"
