#!/bin/sh
# Run by the Maven build: unpacks the AARs that Maven copied, puts their classes where javac and the
# tests find them, and makes every R class and the binary resources (resources.ap_) with aapt from
# the manifest, src/main/res and each AAR's res.
# Usage: sh aapt.sh <build directory> <framework-res.apk>
set -e
target=$1
framework=$2

res=""
packages="de.evvonex.preference:de.evvonex.tutorial:de.evvonex.dialog"
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
unzip -qo "$target/monitor/monitor.aar" classes.jar -d "$target/monitor"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"
