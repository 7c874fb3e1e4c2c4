#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml).  Needs: bash, the JDK's jar,
# Debian packages aapt + android-framework-res.
#  0. unzips the .aar files that maven-dependency-plugin copied to target/aar/{main,test}
#  1. copies classes.jar (and libs/*.jar) of every unpacked AAR onto the class path:
#     main-scope AARs -> target/classes, test-only AARs -> target/test-classes
#  2. runs Debian's aapt over src/main/res + the main AARs' res folders:
#     -J  -> R.java for the app package and (via --extra-packages) for every AAR package with resources
#     -F  -> target/resources.ap_ (binary resource APK that Robolectric loads)
set -euo pipefail
# args: <target dir> <AndroidManifest.xml> <res dir>
TARGET="$1"; MANIFEST="$2"; RES="$3"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract_classes() { # $1 = unpacked aar dir, $2 = class output dir
  mkdir -p "$2"
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}

# maven-dependency-plugin copy-dependencies put the .aar files in target/aar/{main,test}
for a in "$TARGET"/aar/main/*.aar "$TARGET"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  fi
done

res_args=(); pkgs=()
for d in "$TARGET"/aar/main/*/; do
  [ -d "$d" ] || continue
  extract_classes "$d" "$TARGET/classes"
  # an AAR with resources: merge its res/ and generate an R class for its package
  # (e.g. android.support.compat.R, com.pnikosis.materialishprogress.R); AARs' classes.jar never contain R
  if [ -n "$(find "$d/res" -type f -print -quit 2>/dev/null)" ]; then
    res_args+=(-S "${d%/}/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
for d in "$TARGET"/aar/test/*/; do
  [ -d "$d" ] || continue
  extract_classes "$d" "$TARGET/test-classes"
done

GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
echo "[android-res] aapt: ${#res_args[@]} AAR res args, extra packages: ${pkgs[*]:-none}"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$RES" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" "${extra[@]}" \
  -F "$TARGET/resources.ap_"
