#!/usr/bin/env bash
# Android part of the Maven build (pom.xml runs it at generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path, makes R
# and the resource APK with Debian's aapt, and tells Robolectric where the manifest and APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
T=$base/target
APP=com.telravio.eduportlms
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/res" "$T/generated-sources/r"

# Each AAR: unzipped beside itself once; its classes.jar and libs/*.jar into the class path folder.
unpack() {
  find "$T/aars/$1" -name '*.aar' | sort | while read -r aar; do
    d=${aar%.aar}
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      # exit code 11: the jar has no manifest to leave out
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2" || [ $? = 11 ]; fi
    done
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# Library res, rewritten for aapt v1 and API 29's framework (only these copies).
libres=()
for d in $(find "$T/aars" -mindepth 1 -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -d "$d/res" ] || continue
  out=$T/res/$(echo "${d#$T/aars/}" | tr / _)
  if [ ! -d "$out" ]; then
    cp -r "$d/res" "$out"
    rm -rf "$out"/*-v3[1-6]
    find "$out" -path '*/values*' -name '*.xml' -exec perl -pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
      s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
      s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g;
      s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g' {} +
    find "$out" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
  fi
  libres+=(-S "$out")
done

gen=$T/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${libres[@]}" \
  -J "$gen" -F "$T/resources.ap_"

# The app's R with non-final inner classes; each library package gets an R whose inner classes
# extend the app's, so library bytecode resolves to the same ids.
appR=$gen/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$appR"
kinds=$(grep -oE 'public static class [a-z]+' "$appR" | awk '{print $4}')
for m in $(find "$T/aars" -mindepth 2 -name AndroidManifest.xml | sort); do
  pkg=$(grep -oE 'package="[^"]+"' "$m" | head -1 | cut -d'"' -f2)
  [ -z "$pkg" ] || [ "$pkg" = "$APP" ] || [ -f "$gen/${pkg//.//}/R.java" ] && continue
  mkdir -p "$gen/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for k in $kinds; do echo "  public static class $k extends $APP.R.$k {}"; done
    echo "}"; } > "$gen/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF
