#!/usr/bin/env bash
# Puts the classes of each unpacked AAR beside the app's classes (androidx.test's beside the tests'),
# then runs aapt over the app's, the stubs' and the support-library AARs' res: R for each package,
# and the resource apk with the config that Robolectric reads.
set -euo pipefail
shopt -s extglob
target=$1 framework=$2
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
args=(-S src/main/res -S stubs/res) libs=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir=$aars/$name/
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $name in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; }
  done
  package=$(grep -o 'package="[^"]*"' "$dir"AndroidManifest.xml | cut -d'"' -f2)
  # The androidx-based AARs (Play services 17 on, Firebase) go on the class path only.
  case $name in com.android.support.*|android.arch.*|org.osmdroid.*|com.android.volley.*) ;;
    com.google.android.gms.play-services-@(base|basement|tasks|location|places-placereport|auth*)) ;;
    *) continue ;; esac
  [ -d "$dir"res ] && libs=(-S "$dir"res "${libs[@]}")
  packages+=("$package")
done
IFS=: extra="${packages[*]}"
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 28 \
  -M src/main/AndroidManifest.xml "${args[@]}" "${libs[@]}" -A src/main/assets -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.melsavel.android.iamhere
PROPS
