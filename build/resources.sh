#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class paths, res/ rewritten
# for aapt 1), then makes R and the resources apk with Debian's aapt, and tells Robolectric where
# they are. Run by Maven (exec-maven-plugin) in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar/x $T/generated-sources/r

unpack() { # aar-file dest-classes
  local name; name=$(basename "$(dirname "$1")")
  local x=$T/aar/x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -q -o "$1" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'module-info.class' 'META-INF/*' -d "$2"
    done
    if [ -d "$x/res" ]; then rewrite "$x/res"; fi
  fi
  echo "$x"
}

rewrite() { # aapt 1 against API 29 refuses parts of AAR res/ that aapt2 accepts
  local res=$1
  find "$res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
  find "$res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<id name="([^"]+)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
    s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
    s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
    s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  ' {} +
  find "$res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
}

resargs=() packages=()
main_aars=$(find $T/aar/main -name '*.aar' | sort)
for a in $main_aars; do
  x=$(unpack "$a" $T/classes)
  if [ -d "$x/res" ]; then resargs+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
for a in $(find $T/aar/test -name '*.aar' | sort); do
  name=$(basename "$(dirname "$a")")
  [ -d "$T/aar/main/$name" ] || unpack "$a" $T/test-classes > /dev/null
done

# aapt 1 makes R for the app and every AAR package, and the resources apk Robolectric loads.
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${resargs[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bridera.popwallpaper
PROPS
