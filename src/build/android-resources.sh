#!/bin/bash
# Called by exec-maven-plugin at generate-sources (after dependency:copy-dependencies).
#  1. unzips every AAR copied to target/aar/all into target/aar-x/<name>/
#  2. puts each AAR's classes.jar (+ libs/*.jar) contents into target/classes
#     (compile-scope AARs) or target/test-classes (test-scope AARs, e.g. androidx.test:monitor)
#  3. runs Debian's aapt: R.java for the app + every library package with an R.txt, and
#     target/resources.apk (compiled res + manifest + assets) for Robolectric
#  4. writes target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE="$1"; T="${2:-$BASE/target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.fenraren.cleanfastco
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for f in "$T"/aar/all/*.aar; do
  n=$(basename "$f" .aar); x="$T/aar-x/$n"
  mkdir -p "$x"; unzip -qo "$f" -d "$x"
  if [ -f "$T/aar/main/$n.aar" ]; then dest="$T/classes"; main=1; else dest="$T/test-classes"; main=0; fi
  for j in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$dest"
  done
  [ $main = 1 ] || continue
  [ -d "$x/res" ] && RES_ARGS+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

EXTRA=$(printf "%s\n" "${PKGS[@]}" | sort -u | paste -sd:)
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
set +x
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=$APP_PKG
P
