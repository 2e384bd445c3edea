#!/usr/bin/env bash
# Builds the app with Maven: `bash build.sh test` compiles and runs the Robolectric tests.
# Maven puts no AAR on a class path, so this script unpacks the AARs, runs aapt for R and the
# resource table, and hands the class path to the Kotlin compiler and Surefire.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p $T
# The dependencies come from modules.txt, each with its type and no transitive modules.
awk '!/^#/ && NF { split($1, m, ":"); s = $2 ? "<scope>" $2 "</scope>" : "";
  printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>%s<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", m[1], m[2], m[3], m[4], s }' modules.txt > $T/modules.xml
sed -e "/<!-- modules.txt -->/r $T/modules.xml" pom.xml > .pom.xml
MVN="mvn -B -q -f .pom.xml"
if [ ! -f $T/deps.done ] || [ modules.txt -nt $T/deps.done ]; then
  rm -rf $T/lib $T/testlib $T/aar
  $MVN dependency:copy-dependencies -DincludeScope=compile -DoutputDirectory=$T/lib
  $MVN dependency:copy-dependencies -DexcludeScope=compile -DoutputDirectory=$T/testlib
  for aar in $T/lib/*.aar $T/testlib/*.aar; do
    d=$T/aar/$(basename "$(dirname "$aar")")/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qq -o "$aar" -d "$d" -x 'jni/*' 'assets/*'
    # aapt v1 knows neither the aapt2 <id> shorthand nor attributes newer than API 29.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' -e 's/android:lStar/android_lStar/g' {} +
  done
  touch $T/deps.done
fi
jars() { find $T/aar/$1 -path '*/classes.jar' -o -path '*/libs/*.jar' | sort | paste -sd "$2"; }
RES=$(for d in $T/aar/lib/*/res; do echo "-S $d"; done)
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/lib/*/AndroidManifest.xml | sort -u | paste -sd:)
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_)" ]; then
  rm -rf $T/gen $T/r-classes && mkdir -p $T/gen $T/r-classes
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $RES \
    --extra-packages "$PKGS" -J $T/gen -F $T/resources.ap_
  javac -nowarn -d $T/r-classes $(find $T/gen -name '*.java')
fi
mkdir -p $T/robolectric/com/android/tools
cat > $T/robolectric/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.tordevel.android
PROPS
CP=$T/r-classes:$(jars lib :):$(ls $T/lib/*.jar | paste -sd:)
TESTCP=$(jars testlib :):$(ls $T/testlib/*.jar | paste -sd:)
exec mvn -B -f .pom.xml -Dkt.cp="$CP" -Dkt.testcp="$TESTCP" \
  -Dmaven.test.additionalClasspath="$T/r-classes,$T/robolectric,$(jars lib ,),$(jars testlib ,)" "$@"
