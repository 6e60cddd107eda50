#!/usr/bin/env bash
# Builds R and the binary resource package with Debian's aapt, and puts the classes of the
# AARs (copied to target/aar by maven-dependency-plugin) into target/classes.
# Argument: the base URL of the web service, written into strings.xml.
set -euo pipefail
base="$1"
t=target
rm -rf "$t/res" "$t/generated-sources/r"
mkdir -p "$t/res" "$t/generated-sources/r" "$t/classes"
cp -r src/main/res/. "$t/res/"
sed -i "s#@WS_BASE@#${base}#g" "$t/res/values/strings.xml"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d="${aar%.aar}/"
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "${d}res" ]; then
    res+=(-S "${d}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S "$t/res" "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/fleetstar.ap_"
