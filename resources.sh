#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path,
# so each AAR that maven-dependency-plugin listed is unpacked here, its classes put on the main or
# test class path, and its res/ compiled with the app's own by Debian's aapt into R.java and the
# resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
target=target
aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()

unpack() {
  local dir="$aars/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

IFS=: read -r -a main <<< "$(cat "$target/aars-main.txt")"
IFS=: read -r -a tests <<< "$(cat "$target/aars-test.txt")"
for aar in "${main[@]}"; do unpack "$aar" "$target/classes"; done
for aar in "${tests[@]}"; do
  case ":$(cat "$target/aars-main.txt"):" in
    *":$aar:"*) ;;
    *) unpack "$aar" "$target/test-classes" ;;
  esac
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.nordador.twoway.androidvk
PROPERTIES
