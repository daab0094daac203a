#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ to aapt) and makes R and
# resources.ap_ from src/main/res with Debian's aapt. Called by the pom in generate-sources.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/aars/x" "$out/generated-sources/r"
res=(-S "$base/src/main/res")
pkgs=()
for scope in main test; do
  for aar in "$out"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$out/aars/x/$name
    if [ "$scope" = test ] && [ -e "$out/aars/main/$name.aar" ]; then continue; fi
    dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
      done
    fi
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${res[@]}" --custom-package com.obdarel.filemanager --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The first commit holds its own com.obdarel.filemanager.Manifest: aapt's copy must not be compiled.
rm -f "$out/generated-sources/r/com/obdarel/filemanager/Manifest.java"
