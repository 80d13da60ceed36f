#!/bin/bash
# Usage: android-res.sh <basedir> <framework-res.apk>
# Expects the aars copied by maven-dependency-plugin to target/aar/main (compile) and target/aar/test (test-only).
#  1. unzips every aar to target/aars/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#     (test-only aars such as androidx.test:monitor into target/test-classes)
#  2. runs aapt over src/main/res + all aar res/ dirs -> target/resources.ap_ and
#     R.java for the app package and every aar package -> target/generated-sources/r
set -euo pipefail
BASE=$1; FRAMEWORK=$2
OUT=$BASE/target; AARS=$OUT/aars; GEN=$OUT/generated-sources/r
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$GEN" "$OUT/classes" "$OUT/test-classes"

unpack() {  # $1 = aar dir, $2 = classes destination
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$AARS/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack "$OUT/aar/main" "$OUT/classes"
unpack "$OUT/aar/test" "$OUT/test-classes"
rm -rf "$OUT/classes/META-INF" "$OUT/test-classes/META-INF"   # aar jars only carry MANIFEST/version files

res_args=(-S "$BASE/src/main/res")      # first -S wins on duplicate resources
pkgs=(aman.droidshift.com.giftadslibrary)   # the bundled promotion library reads its own R
for f in "$OUT/aar/main"/*.aar; do
  d=$AARS/$(basename "$f" .aar)
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
if [ -d "$BASE/src/main/assets" ]; then asset_args=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"} \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs; R classes for com.qualavia + $extra"
