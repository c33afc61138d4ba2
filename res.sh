#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts each AAR's classes on the class path and
# makes R and the resource apk with Debian's aapt, as ../shared/BUILD-NOTES.md describes.
set -euo pipefail
cd "$(dirname "$0")"
T=target; mkdir -p $T/classes/com/android/tools $T/generated-sources/r
resdirs=(); pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aars/$(basename "$aar" .aar); rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.app.exchangestation
P
# The API server stand-in's TLS key and certificate for api.server.example; the tests trust it (see the pom).
[ -f $T/api-server.p12 ] || keytool -genkeypair -keystore $T/api-server.p12 -storetype PKCS12 -storepass changeit \
  -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.server.example -ext SAN=dns:api.server.example
