#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root. Turns the AndroidX AARs that
# maven-dependency-plugin copied to target/aar into what a plain JVM build can use:
#  - their classes.jar (and libs/*.jar) unpacked into target/classes, where kotlinc, javac and
#    surefire find them;
#  - one resource table (aapt) of the app's res/ and the libraries' res/, so the libraries' R ids
#    and the strings they look up exist at run time; target/robolectric holds it with
#    test_config.properties;
#  - the libraries' R classes (target/generated-sources/r); the app keeps its own R.java, whose
#    ids res/values/public.xml pins.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$T/aar/.unpacked" ]; then
  rm -rf "$T/aar-x" && mkdir -p "$T/aar-x" "$T/classes"
  for a in "$T"/aar/*.aar; do
    n=$(basename "$a" .aar)
    d="$T/aar-x/$n"
    mkdir -p "$d"
    unzip -q -o "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; unzip -q -o "$j" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
    done
    if [ -d "$d/res/values" ]; then
      # aapt 1 knows no <id name=".."/> shorthand and no android:lStar (API 31)
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' \
        "$d"/res/values/*.xml
    fi
  done
  touch "$T/aar/.unpacked"
fi

RES=(-S src/main/res)
PKGS=()
for d in "$T"/aar-x/*; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/aapt-gen" "$T/generated-sources/r" && mkdir -p "$T/aapt-gen" "$T/generated-sources/r" "$T/robolectric/com/android/tools"
# framework-res here is API 29: leave out the manifest's attributes of later APIs
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$T/aapt-gen/AndroidManifest.xml"
aapt package -f -m --non-constant-id --auto-add-overlay \
  -M "$T/aapt-gen/AndroidManifest.xml" "${RES[@]}" -I "$FW" \
  -F "$T/robolectric/resources.ap_" -J "$T/aapt-gen" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# the app's own R.java stays the one in src/main/java
(cd "$T/aapt-gen" && find . -name R.java ! -path './com/privinia/kopilca/R.java' -exec cp --parents {} ../generated-sources/r/ \;)

cat > "$T/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/robolectric/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_custom_package=com.privinia.kopilca
PROPS
