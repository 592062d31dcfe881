#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# every AAR dependency to target/aar/*.aar.
#  1. unzips each AAR to target/aar/<name>/ and its classes.jar (and libs/*.jar) into target/classes,
#     which is on the compile and test class path;
#  2. runs Debian's aapt on src/main/res plus every AAR's res/ (linked against framework-res.apk):
#     R.java for the app and for every library package -> target/generated-sources/r,
#     compiled resources -> target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads from the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p $T/aar $T/classes $T/generated-sources/r
known=$T/aar/framework-attrs.txt   # attribute names that $FRAMEWORK_RES defines
aapt dump resources "$FRAMEWORK_RES" | sed -n 's|.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*|\1|p' | sort -u > "$known"
pkgs=() res=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
    if [ -d "$d/res" ]; then
      # aapt 1 (Debian's) does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
      # drop android: attributes that the framework-res we link against lacks (android:lStar is API 31)
      for a in $(grep -rhoE '(name="android:| android:)[A-Za-z_][A-Za-z0-9_]*' "$d/res" | sed 's/.*://' | sort -u | comm -23 - "$known"); do
        echo "android-res: $(basename "$d"): dropping android:$a (not in $FRAMEWORK_RES)"
        find "$d/res" -name '*.xml' -exec sed -i -e "/<attr name=\"android:$a\"/d" \
          -e "s|<item name=\"android:$a\">[^<]*</item>||g" -e "s| android:$a=\"[^\"]*\"||g" {} +
      done
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # a library needs an R class when its R.txt lists symbols; its resources are merged when it has any
  [ -s "$d/R.txt" ] && [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
rm -rf $T/classes/META-INF/MANIFEST.MF $T/classes/module-info.class $T/classes/META-INF/versions

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
# the app keeps its own hand-written R.java (ids pinned by res/values/public.xml)
rm -f "$T/generated-sources/r/${app_pkg//.//}/R.java"

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res: $(ls $T/aar/*.aar | wc -l) AARs, R classes for $app_pkg + $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"
