#!/usr/bin/env bash
# Maven runs this at generate-sources, after copying the AndroidX AARs to target/aars:
# puts their classes on the class path, compiles src/main/res with their resources into
# target/rehla.apk with Debian's aapt (the package Robolectric loads), writes the libraries'
# R classes (the app's R.java stays the committed one), and makes the stand-ins' certificate,
# trust store and hosts file under target/stubs.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r $T/stubs
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes $T/stubs
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in $T/aars/$kind/*/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
    [ $kind = main ] && [ -d "$d/res" ] || continue
    # aapt v1 knows neither the short <id/> form nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/rehla.apk
rm $T/generated-sources/r/com/norvefen/rehla/R.java
# core reads ColorStateListItem_android_lStar at run time on SDK 31 and later
grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r | xargs -r sed -i -E \
  's/^(\s*public static int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/'

S=$T/stubs
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 30 -dname CN=stubs \
  -ext SAN=dns:smtp.gmail.com,dns:roads.example,dns:roads-server.example \
  -keystore $S/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias stubs -keystore $S/server.p12 -storepass changeit -file $S/stubs.cer 2>/dev/null
keytool -importcert -noprompt -alias stubs -file $S/stubs.cer -keystore $S/trust.p12 \
  -storetype PKCS12 -storepass changeit 2>/dev/null
echo "127.0.0.1 localhost smtp.gmail.com roads.example roads-server.example" > $S/hosts
