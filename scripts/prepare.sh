#!/usr/bin/env bash
# Run before Maven builds (README): unpacks the support library AARs (their classes.jar is on the
# class path, their res/ is compiled with the app's), compiles the resources with Debian's aapt into
# R classes and the resource package Robolectric loads, and builds the native libraries with gcc.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
mkdir -p "$t/generated-sources/r" "$t/native" "$t/classes/com/android/tools" "$t/aar"
(cd "$top" && mvn -q dependency:copy@aars)
for f in "$t"/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  [ -f "$d/classes.jar" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done

# Resources: the app's res/ with the res/ of every unpacked support library AAR.
res=(-S "$top/src/main/res")
pkgs=()
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.netease.avg.sdk
PROPS

# Native libraries, one folder that java.library.path names.
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
inc=(-I "$jh/include" -I "$jh/include/linux")
for lib in a13-native-lib:src/main/cpp cocos2djs:stubs/native; do
  name=${lib%%:*}; dir=$top/${lib#*:}
  ls "$dir"/*.c >/dev/null 2>&1 || continue
  gcc -shared -fPIC -O2 "${inc[@]}" -o "$t/native/lib$name.so" "$dir"/*.c
done
