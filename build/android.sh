#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run from the pom's compile phase:
# AAR classes into one folder, R and the resource apk from aapt, and the native converter library.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=$1
t=target
mkdir -p $t/aars $t/aar-classes $t/generated-sources/r $t/native
res_args=() ; packages=(obdato.co.cameraview)
for file in $t/aar-files/*.aar; do
  aar=$t/aars/$(basename "$file" .aar)
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/aar-classes
  if [ -d "$aar/res" ]; then
    # aapt v1 reads only the <item type="id"> form
    [ -f "$aar/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$aar/res/values/values.xml"
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" -I "$framework_res" -J $t/generated-sources/r --extra-packages "$extra" -F $t/res.ap_
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" src/main/c/native.c -o $t/native/libnative.so
