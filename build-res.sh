#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
# the AARs: main ones (compile+runtime scope) to target/aar-files, all of them to target/aar-files-test.
#  - unzips each AAR to target/aar/<name>; classes.jar (+ libs/*.jar) of main AARs -> target/classes,
#    of test-only AARs -> target/test-classes (Maven puts no AAR on a class path itself)
#  - fixes aapt2-only syntax in AAR res so that aapt v1 accepts it
#  - aapt v1: R.java for the app package and every AAR package -> target/generated-sources/r,
#    compiled resources (resources.arsc + binary manifest) -> target/resources.ap_ for Robolectric
set -euo pipefail
AAPT=${1:-aapt}; FW=${2:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] || { echo "need $AAPT and $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes
resargs=(-S src/main/res); pkgs=()
unpack() { # $1 aar file, $2 class output dir; prints unpacked dir
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  echo "$d"
}
for f in $T/aar-files/*.aar; do
  d=$(unpack "$f" $T/classes)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fix-ups of aapt2-era AAR values: <id name=x/> -> <item type="id" name=x/>;
    # a framework attr re-declared with a format inside a declare-styleable -> without format
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    # aapt v1 wants an id declared (@+id) before a plain @id reference; aapt2 didn't
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resargs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in $T/aar-files-test/*.aar; do
  [ -f "$T/aar-files/$(basename "$f")" ] || unpack "$f" $T/test-classes >/dev/null
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${resargs[@]}" "${assets[@]}" \
  -I "$FW" -J $T/generated-sources/r \
  --extra-packages "$extra" \
  -F $T/resources.ap_
