#!/usr/bin/env bash
# Generates R (app + every AAR package with resources), the resource apk Robolectric loads,
# and the test key of the replacement server. Called by the Maven build (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AARs: Maven puts none on the class path. Unpack each one, put its classes.jar (and libs/*.jar)
# into the class output, and hand its res/ to aapt.
mkdir -p $T/classes $T/test-classes
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -d "$AARS/$name" ]; then
    mkdir -p "$AARS/$name"
    unzip -q -o "$aar" -d "$AARS/$name"
    for jar in "$AARS/$name"/classes.jar "$AARS/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
  fi
done
for aar in $T/test-aar-files/*.aar; do
  [ -f "$aar" ] || continue
  unzip -q -o "$aar" classes.jar -d $T/test-aar
  unzip -q -o $T/test-aar/classes.jar -d $T/test-classes -x 'META-INF/*' || [ $? -eq 11 ]
done

# getbase and clans fab both define fab_size; the enums are identical, so clans' copy only refers to it.
CLANS=$AARS/com.github.clans.fab/res/values/values.xml
if [ -f "$CLANS" ]; then
  perl -0pi -e 's#<attr format="enum" name="fab_size">.*?</attr>#<attr name="fab_size"/>#s' "$CLANS"
fi

args=()
pkgs="android.support.v4:com.wooplr.spotlight"
for dir in "$AARS"/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    pkgs="$pkgs:$pkg"
  fi
done

mkdir -p $T/generated-sources/r $T/res-config/com/android/tools
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J $T/generated-sources/r -S src/main/res "${args[@]}" "${assets[@]}" \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" --auto-add-overlay \
  --extra-packages "$pkgs" -F $T/resources.ap_

cat > $T/res-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.vallatra.fleetmanager
PROPS

# https key of the replacement server (geocoding host), trusted by the test and start JVMs
mkdir -p $T/server
if [ ! -f $T/server/truststore.jks ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=maps.geoservice.example" -ext "SAN=dns:maps.geoservice.example,dns:localhost" \
    -keystore $T/server/keystore.jks -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias server -keystore $T/server/keystore.jks -storepass changeit -file $T/server/server.cer
  keytool -importcert -alias server -file $T/server/server.cer -keystore $T/server/truststore.jks -storepass changeit -noprompt
fi
