#!/usr/bin/env bash
# android-prep.sh BASEDIR TARGET_DIR APP_PACKAGE
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has
# copied the .aar files into TARGET/android/aar-main and aar-test and the tools into tools/.
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main AARs) / target/test-classes (test-only
#     AARs); jars still built against the support library are jetified first (jarjar + Jetifier's map)
#  2. aapt: R.java for the app and every library package + a resource apk for Robolectric
#  3. com/android/tools/test_config.properties on the test class path (Robolectric reads it)
#  4. kotlin-android-extensions relocated for the unshaded compiler of kotlin-maven-plugin
set -euo pipefail
base=$1 target=$2 pkg=$3
a=$target/android
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$target/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

t=$a/tools
jarjar() { java -cp "$t/jarjar.jar:$t/asm.jar:$t/asm-commons.jar" org.pantsbuild.jarjar.Main process "$@"; }

# Jetifier's type map as jarjar rules (exact names first, then Outer* for nested classes), for
# AARs still built against the old support library (SmartRefreshLayout 2.x does that)
unzip -p "$t/jetifier-core.jar" default.generated.config |
  sed -n 's#^ *"\(android/support/[^"]*\)": "\([^"]*\)",\{0,1\}$#\1 \2#p' | tr '/' '.' > "$a/jetifier.map"
{ sed 's/^/rule /' "$a/jetifier.map"; sed 's/^\([^ ]*\) \(.*\)$/rule \1* \2@1/' "$a/jetifier.map"; } > "$a/jetifier.rules"

# 1. unzip each AAR; its classes.jar (+ libs/*.jar) go onto the class path
extract() { # dir-with-.aar-files dest-classes-dir
  local f d j
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # like Jetifier: only jars that use android.support and no androidx (androidx.core itself
      # keeps some android.support.v4 AIDL names). grep -c, not -q: -q would SIGPIPE unzip (pipefail)
      if unzip -p "$j" | grep -ac 'android/support/' >/dev/null && ! unzip -p "$j" | grep -ac 'androidx/' >/dev/null; then
        echo "jetifying ${j#$a/}"
        jarjar "$a/jetifier.rules" "$j" "$j.jetified" && mv "$j.jetified" "$j"
      fi
      unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
extract "$a/aar-main" "$target/classes"
extract "$a/aar-test" "$target/test-classes"
# androidx.test:monitor 1.8.0 ships a .kotlin_module that Kotlin 1.7 cannot parse (test-compile
# dies with InvalidProtocolBufferException); nothing in it is needed
rm -f "$target"/test-classes/META-INF/*.kotlin_module

# 2. aapt over app res + every AAR's res; one R class per library package
res=(-S "$base/src/main/res")
pkgs=()
for d in "$a"/aar-main/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt (v1) rejects a format on a framework attr inside declare-styleable (aapt2 accepts it):
    # constraintlayout 2.x: <attr format="float" name="android:alpha"/> -> "already been defined"
    # and aapt2's <id name="x"/> (lifecycle 2.3+, savedstate 1.1+) -> <item type="id" name="x"/>
    sed -i -E -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<id name=("[^"]*")\/>/<item type="id" name=\1\/>/g' "$d"/res/values*/*.xml 2>/dev/null || true
    # aapt2 accepts a forward @id/x to an id declared later with @+id/x (material 1.4 layouts)
    sed -i -e 's#"@id/#"@+id/#g' "$d"/res/layout*/*.xml 2>/dev/null || true
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$gen" "${extra[@]}" -F "$a/resources.ap_"

# 3. Robolectric 4.18.1 reads only these three keys (android_custom_package is optional: the
#    manifest's package is the default); assets reach it inside the apk (aapt -A)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$a/resources.ap_
android_custom_package=$pkg
EOF

# 4. kotlin-android-extensions is built for kotlin-compiler-embeddable (com.intellij shaded to
#    org.jetbrains.kotlin.com.intellij); kotlin-maven-plugin runs the unshaded kotlin-compiler.
echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > "$a/kae.rules"
jarjar "$a/kae.rules" "$t/kotlin-android-extensions.jar" "$a/kotlin-android-extensions-relocated.jar"
