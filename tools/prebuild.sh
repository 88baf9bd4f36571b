#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml, exec-maven-plugin), after the AARs are copied
# to target/aars. It puts each AAR's classes on the class path (target/classes), links the app's
# resources with every library's through Debian's aapt into target/app.ap_ and the R classes, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/libres $T/generated-sources/r

packages=com.lanralor.mobile:com.lanralor.mobile.res
resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work=$T/libres/$name
  if [[ ! -f $work/.done || $aar -nt $work/.done ]]; then
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    done
    if [[ -d $work/res ]]; then
      # aapt reads an older resource dialect than the libraries are written in.
      find "$work/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name=("[^"]*")[^>]*/>#<item type="id" name=\1/>#g' \
        -e '/<attr[^>]*name="android:/ s# format="[^"]*"##' \
        -e 's#<attr name="android:lStar"[^>]*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#"\?attr/android:lStar"#"?attr/android_lStar"#g' \
        -e 's#name="android:lStar"#name="android_lStar"#g'
      case $name in material-*) find "$work/res/layout"* -name '*.xml' -print0 2>/dev/null | xargs -0 -r sed -i 's#="@id/#="@+id/#g';; esac
    fi
    touch "$work/.done"
  fi
  if [[ -d $work/res ]]; then
    resdirs+=(-S "$work/res")
    pkg=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ -n $pkg ]] && packages+=":$pkg"
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -A src/main/assets -S src/main/res "${resdirs[@]}" \
  --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/app.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.lanralor.mobile3.direct
PROPS
