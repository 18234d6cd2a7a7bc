#!/bin/bash
# Generates R.java + target/resources.ap_ with Debian's aapt (API 29 framework) and puts the
# classes of every AAR dependency on the classpath (extracted into target/classes, or
# target/test-classes for test-only AARs). AARs are copied to target/aars/{main,test} by
# maven-dependency-plugin before this runs. Usage: android-res.sh <basedir>
set -euo pipefail
B=${1:-.}; T=$B/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# if the set of AARs changed since the last build, drop class dirs (AAR classes are extracted there)
STAMP=$(cd "$T/aars" && ls main test 2>/dev/null | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/aars.stamp" 2>/dev/null)" != "$STAMP" ]; then
  rm -rf "$T/classes" "$T/test-classes" "$T/generated-sources/r"
fi
echo "$STAMP" > "$T/aars.stamp"
X=$T/aar-x; rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

RES_ARGS=(); PKGS=()
unpack() { # $1=aar file, $2=directory that receives its classes
  local aar=$1 out=$2 d pkg
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'libs/*.jar' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) cannot read some things aapt2 accepts in AAR res:
    #  <id name="x"/>  -> <item type="id" name="x"/>
    #  <attr format="..." name="android:x"/> inside a styleable -> no format
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    #  forward references @id/x (before @+id/x in the same file) -> @+id/x
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    RES_ARGS+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    PKGS+=("$pkg")
  fi
}
for aar in "$T"/aars/main/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$T/classes"
done
for aar in "$T"/aars/test/*.aar; do   # test scope = all scopes: only the test-only ones here
  [ -f "$aar" ] && [ ! -f "$T/aars/main/$(basename "$aar")" ] && unpack "$aar" "$T/test-classes"
done

# the libraries whose sources are part of this app get their R from the same resources
PKGS+=(com.quavaren.newmedialibrary com.talvetix.dialoglibrary com.talvetix.utilslibrary com.talvetix.twittershare)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES_ARGS[@]}" \
  -A "$B/src/main/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
