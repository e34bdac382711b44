#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and every unpacked AAR's res/, writing R.java for the
# app package and for each library package (so library R classes and com.module.R exist) and the
# resource table that Robolectric loads.
set -euo pipefail
app=$1; aars=$2; out=$3
mkdir -p "$out/generated-sources/r"
args=(); pkgs=(com.module)
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.ap_" -A "$app/src/main/assets" \
  -S "$app/src/main/res" "${args[@]}"
