#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources).
#   bash build/android-resources.sh <basedir> <android-all.jar> <android.package>
# 1. unzips every AAR of target/aar-files into target/aar/<g.a-v>/ and its classes.jar
#    (and libs/*.jar) into target/classes, then rewrites the AAR res for aapt 1 (AarResFix.java);
# 2. builds target/android-res/framework-extra.apk: the public framework resources that API 29's
#    framework-res.apk lacks (android:lStar, @android:color/system_*, ...) at their real ids;
# 3. runs aapt: target/generated-sources/r/**/R.java and target/android-res/resources.ap_;
# 4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail

BASEDIR=${1:?basedir}
ANDROID_ALL=${2:?android-all jar}
PKG=${3:?android package}
cd "$BASEDIR"

T=target
AAR_FILES=$T/aar-files
AAR_DIR=$T/aar
CLASSES=$T/classes
RES_OUT=$T/android-res
GEN=$T/generated-sources/r
FW_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APP_ASSETS=src/main/assets
AP=$RES_OUT/resources.ap_
HINT="install it: apt-get update && apt-get install -y --no-install-recommends aapt android-framework-res (or run .ci/run)"

for tool in aapt unzip perl java; do
  command -v "$tool" >/dev/null 2>&1 || { echo "android-resources: '$tool' not found; $HINT" >&2; exit 1; }
done
[ -f "$FW_RES" ] || { echo "android-resources: $FW_RES not found; $HINT" >&2; exit 1; }
[ -f "$ANDROID_ALL" ] || { echo "android-resources: android-all jar '$ANDROID_ALL' not found" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "android-resources: $MANIFEST not found" >&2; exit 1; }
mkdir -p "$AAR_FILES" "$AAR_DIR" "$CLASSES" "$RES_OUT"

# aapt 1 warnings that are known and harmless (second -I apk, untranslated strings)
filter_noise() {
  grep -v -E 'entry count inconsistent|is beyond type entryCount|Entry identifier 0x[0-9a-f]+ is larger than entry count|Package not found for resource #0?1|has no default translation|is not translated in|^\s*$' || true
}

# ---- 1. unpack the AARs (start over whenever the list of AARs changes) ----
AAR_LIST=$(cd "$AAR_FILES" && ls -1 *.aar 2>/dev/null | LC_ALL=C sort || true)
STAMP=$AAR_DIR/.aar-list
if [ ! -f "$STAMP" ] || [ "$AAR_LIST" != "$(cat "$STAMP")" ] || [ ! -d "$CLASSES/androidx" ]; then
  echo "android-resources: unpacking $(echo "$AAR_LIST" | grep -c . || true) AARs"
  rm -rf "$AAR_DIR" "$CLASSES" "$AP"
  mkdir -p "$AAR_DIR" "$CLASSES"
  for f in $AAR_LIST; do
    d=$AAR_DIR/${f%.aar}
    unzip -q -o "$AAR_FILES/$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      out=$(unzip -q -o "$j" -x 'META-INF/*' -d "$CLASSES" 2>&1) || { echo "$out" >&2; exit 1; }
      [ -z "$out" ] || grep -v 'excluded filename not matched' <<< "$out" >&2 || true
    done
  done
  # aapt2-era res syntax that aapt 1 rejects
  res_dirs=()
  for d in "$AAR_DIR"/*/res; do [ -d "$d" ] && res_dirs+=("$d"); done
  if [ ${#res_dirs[@]} -gt 0 ]; then java build/AarResFix.java "${res_dirs[@]}"; fi
  echo "$AAR_LIST" > "$STAMP"
fi

# ---- 2. framework-extra.apk ----
EXTRA_APK=$RES_OUT/framework-extra.apk
if [ ! -f "$EXTRA_APK" ] || [ "$ANDROID_ALL" -nt "$EXTRA_APK" ] || [ build/FrameworkExtra.java -nt "$EXTRA_APK" ]; then
  echo "android-resources: building framework-extra.apk"
  rm -rf "$RES_OUT/framework-extra"
  java build/FrameworkExtra.java "$ANDROID_ALL" "$FW_RES" "$RES_OUT/framework-extra"
  aapt package -f -x -M "$RES_OUT/framework-extra/AndroidManifest.xml" -S "$RES_OUT/framework-extra/res" \
    -F "$EXTRA_APK.tmp" > "$RES_OUT/framework-extra.log" 2>&1 \
    || { filter_noise < "$RES_OUT/framework-extra.log" >&2; exit 1; }
  mv "$EXTRA_APK.tmp" "$EXTRA_APK"
  rm -f "$AP"
fi

# ---- 3. aapt package ----
S_ARGS=(-S "$APP_RES")
[ -d "$APP_RES" ] || { echo "android-resources: $APP_RES not found" >&2; exit 1; }
EXTRA_PKGS=()
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  has_res=0
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); has_res=1; fi
  if [ -s "$d/R.txt" ]; then has_res=1; fi
  if [ $has_res = 1 ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | sed 's/package="\(.*\)"/\1/')
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA_PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${EXTRA_PKGS[@]}" | LC_ALL=C sort -u | paste -sd: -)
A_ARGS=()
[ -d "$APP_ASSETS" ] && A_ARGS=(-A "$APP_ASSETS")

inputs=("$MANIFEST" "$APP_RES" "$STAMP" "$EXTRA_APK")
[ -d "$APP_ASSETS" ] && inputs+=("$APP_ASSETS")
if [ -f "$AP" ] && [ -d "$GEN" ] && [ -z "$(find "${inputs[@]}" -newer "$AP" -print -quit)" ]; then
  echo "android-resources: resources up to date"
else
  echo "android-resources: aapt package (${#EXTRA_PKGS[@]} library packages)"
  rm -rf "$GEN" "$AP"
  mkdir -p "$GEN"
  set +e
  aapt package -f -m --auto-add-overlay \
    -M "$MANIFEST" \
    "${S_ARGS[@]}" \
    "${A_ARGS[@]}" \
    -I "$FW_RES" \
    -I "$EXTRA_APK" \
    --extra-packages "$EXTRA" \
    -J "$GEN" \
    -F "$AP.tmp" > "$RES_OUT/aapt.log" 2>&1
  rc=$?
  set -e
  filter_noise < "$RES_OUT/aapt.log" >&2
  if [ $rc -ne 0 ]; then echo "android-resources: aapt failed ($rc); full log: $RES_OUT/aapt.log" >&2; exit $rc; fi
  # aapt 1 writes Javadoc for every field (about 100 MB); javac needs none of it
  find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/}{}gs; s{\n\s*\n}{\n}g'
  mv "$AP.tmp" "$AP"
fi

# ---- 4. Robolectric: the app's manifest, resource apk and package ----
CFG_DIR=$T/test-classes/com/android/tools
mkdir -p "$CFG_DIR"
ABS=$(pwd)
cat > "$CFG_DIR/test_config.properties" <<EOF
android_merged_manifest=$ABS/$MANIFEST
android_resource_apk=$ABS/$AP
android_custom_package=$PKG
EOF
