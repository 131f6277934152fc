#!/usr/bin/env bash
# Puts each AAR's classes on the class path and makes R (app + libraries) and the resource package with aapt.
set -e
t=$1; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar-files/*.aar; do n=$(basename "$a" .aar); [ -d "$t/aars/$n" ] || { mkdir -p "$t/aars/$n"; unzip -qo "$a" -d "$t/aars/$n"; }; done
for d in "$t"/aars/*/; do
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
app=(); [ -d "$base/src/main/res" ] && app=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" "${app[@]}" "${res[@]}" "${assets[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$t/castie.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/castie.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=amo.castie.xbox.playstation
P
