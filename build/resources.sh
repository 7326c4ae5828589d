#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that Maven copied into
# target/aars onto the class paths, then makes R and the resource package with Debian's aapt 1.
# Usage: bash build/resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "aapt and framework-res.apk are needed: apt-get update; apt-get install -y aapt android-framework-res" >&2; exit 1; }

# aapt 1 reads none of these aapt 2 forms: ids declared as <id/>, a format on a redeclared
# android: attribute, and forward references to ids in layouts
fix_res() {
  find "$1" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
}

res_args=()
packages=()
unpack() {   # $1 = folder of copied AARs, $2 = class folder
  local aar dir jar
  while IFS= read -r aar; do
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true; }
    done
    if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      fix_res "$dir/res"
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done < <(find "$1" -name '*.aar' 2>/dev/null | sort)
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

app_res=$target/aars/app-res
rm -rf "$app_res"; cp -r src/main/res "$app_res"; fix_res "$app_res"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S "$app_res" "${res_args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

# Robolectric's binary resource mode reads the package from here
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.brivono.sysestoque
PROPS
