#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/dependency, merges their classes into
# target/aar-classes, and runs aapt once to make R (target/r) and the resources package.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/aar-classes" "$t/r"
mkdir -p "$t/aar" "$t/aar-classes" "$t/r"
res=()
packages=()
for aar in "$t"/dependency/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$t/aar/$name"
  for jar in "$t/aar/$name"/classes.jar "$t/aar/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/aar-classes"
  done
  if [ -d "$t/aar/$name/res" ]; then res+=(-S "$t/aar/$name/res"); fi
  if [ -s "$t/aar/$name/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$name/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/r" ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
