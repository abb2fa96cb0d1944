#!/bin/sh
# Called by Maven (pom.xml) after it copies the AARs to target/aar: unpacks their classes into
# target/classes (test-only ones into target/test-classes), links the app's and their resources
# with Debian's aapt into target/resources.ap_, and compiles the libraries' R classes.
set -e
T=target
rm -rf $T/aarx $T/gen
mkdir -p $T/aarx $T/classes $T/test-classes $T/gen
res="-S src/main/res"
pkgs=""
for a in $T/aar/test/*.aar; do
  d=$T/aarx/$(basename $a .aar)
  unzip -qo $a -d $d
  out=$T/test-classes
  [ -f $T/aar/main/$(basename $a) ] && out=$T/classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  if [ -d $d/res ]; then
    # aapt 10 knows neither <id name=".."/> nor android:lStar (API 31)
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -J $T/gen \
  --extra-packages "${pkgs#:}" -F $T/resources.ap_
rm $T/gen/com/evrerix/raffle/R.java  # the app's own R.java is in src/main/java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
