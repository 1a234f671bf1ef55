#!/usr/bin/env bash
# Adapted from the shared build recipe. Run by Maven (exec-maven-plugin, phase generate-sources, in the project's base directory)
# after dependency:build-classpath has listed the AARs in target/aars-main.txt and
# target/aars-test.txt. It:
#   1. unpacks every AAR to target/aar/<artifact>-<version>/ and unzips its classes.jar and
#      libs/*.jar into target/classes (test-scope AARs: target/test-classes), so kotlinc, javac
#      and surefire see them with no class path plumbing;
#   2. rewrites each AAR's res/ into something Debian's aapt v1 (API-29 framework) accepts;
#   3. runs aapt: target/resources.ap_ and R.java for the app package plus every library
#      package that has resources (target/generated-sources/aapt);
#   4. writes com/android/tools/test_config.properties, which Robolectric reads.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail

T=${BUILD_DIR:-target}
MANIFEST=src/main/AndroidManifest.xml
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
  echo "android-res.sh: run  apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

# aapt v1 knows neither aapt2-only syntax nor framework resources newer than API 29.
fix_res() {
  local res=$1 files lay
  # Configurations for API 30+ (values-v31, color-v31, values-v34, ...) use android:lStar,
  # @android:color/system_* and other ids the API-29 framework lacks; without them the
  # unversioned fallbacks are used, as on an API-29 device.
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
       -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
  files=$(find "$res" -name '*.xml')
  [ -n "$files" ] || return 0
  # <id name="x"/>                    -> <item type="id" name="x"/>  (aapt2 shorthand)
  # <attr name="android:x" format=".."/> in a styleable -> no format (aapt1: "already defined")
  # <attr name="android:lStar"/> (API 31) -> local attr android_lStar: same R field name
  #                                      (ColorStateListItem_android_lStar) that androidx.core reads
  # <dimen name="x">30%</dimen>       -> <item name="x" type="dimen">30%</item>
  sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g
    s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g
    s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g
    s#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g
    s#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' $files
  # aapt1 wants @+id where a layout names an id defined further down.
  lay=$(find "$res" -path '*/layout*' -name '*.xml')
  [ -z "$lay" ] || sed -i -E 's#"@id/#"@+id/#g' $lay
  # <macro> is aapt2-only (material >= 1.6); material's are all ?attr/ aliases: inline them.
  if grep -q '<macro ' "$res/values/values.xml" 2>/dev/null; then
    sed -nE 's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1\\b|\2|g#p' \
        "$res/values/values.xml" > "$res.macros.sed"
    sed -i -E '/<macro name=/d' "$res/values/values.xml"
    grep -rl '@macro/' "$res" | xargs -r sed -i -f "$res.macros.sed"
  fi
}

# $1: list written by dependency:build-classpath, $2: class directory.
# Prints the unpacked AAR directories in list (= pom declaration) order.
unpack() {
  local aar d j
  for aar in $(tr ':' '\n' < "$1" | grep '\.aar$' || true); do
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      [ ! -d "$d/res" ] || fix_res "$d/res"
      touch "$d/.done"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ ! -f "$j" ] || unzip -qo "$j" -d "$2"
    done
    echo "$d"
  done
}

mkdir -p "$T/classes" "$T/test-classes"
main_aars=$(unpack "$T/aars-main.txt" "$T/classes")
unpack "$T/aars-test.txt" "$T/test-classes" > /dev/null

# aapt reads the API-29 framework, which lacks the foregroundServiceType "specialUse" (API 34):
# aapt gets a copy without it; Robolectric reads the manifest itself.
mkdir -p "$T/aapt-manifest" && sed 's/ android:foregroundServiceType="specialUse"//' "$MANIFEST" > "$T/aapt-manifest/AndroidManifest.xml"

args=()                                    # -S order = priority: app first, then the AARs
[ ! -d src/main/res ] || args+=(-S src/main/res)
pkgs=()
for d in $main_aars; do
  [ ! -d "$d/res" ] || args+=(-S "$d/res")
  # a library with resources (non-empty R.txt) has code that reads <its package>.R
  [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# The committed src/main/java/com/example/floatingqa/R.java stays the app's R class: its ids are
# pinned into aapt's table by a public.xml, one entry for each of its resources that the res
# folders define (aapt refuses a public entry for an undefined resource). A first aapt run lists
# what is defined, with the real names (style "Theme.X" is the R field Theme_X).
APP_R=src/main/java/com/example/floatingqa/R.java
PUB=$T/pinned-res/values
rm -rf "$T/pinned-res" && mkdir -p "$PUB"
aapt package -f --auto-add-overlay -M "$T/aapt-manifest/AndroidManifest.xml" "${args[@]}" -I "$FRAMEWORK" -F "$T/defined.ap_"
aapt dump resources "$T/defined.ap_" \
  | sed -nE 's#^ *spec resource 0x[0-9a-f]+ [^:]+:([a-z]+)/([^:]+):.*#\1 \2#p' | sort -u > "$T/defined.txt"
awk -v out="$PUB/public.xml" '
  FNR == NR { key = $1 " " $2; gsub(/[.:]/, "_", key); real[key] = $2; next }
  /public static final class/ { type = $5 }
  /public static int .* = 0x7f/ { name = $4; id = $6; sub(/;$/, "", id)
    if (!((type " " name) in real)) next
    # an id made only by a layout (@+id) is not yet defined when aapt reads public.xml
    if (type == "id") pub = pub sprintf("  <item type=\"id\" name=\"%s\"/>\n", real[type " " name])
    pub = pub sprintf("  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, real[type " " name], id) }
  END { printf "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s</resources>\n", pub > out }
' "$T/defined.txt" "$APP_R"

rm -rf "$GEN" && mkdir -p "$GEN/r"
aapt package -f -m --auto-add-overlay -M "$T/aapt-manifest/AndroidManifest.xml" -S "$T/pinned-res" "${args[@]}" \
  -I "$FRAMEWORK" -J "$GEN/r" -F "$T/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"
# aapt's R for the app package gives way to the committed one (same ids); the libraries' R classes
# sit under r/.
rm -f "$GEN/r/com/example/floatingqa/R.java"
# Assets go into the package with jar, not aapt -A: aapt v1 refuses non-ASCII file names, and the
# built-in banks are named in Chinese.
[ ! -d src/main/assets ] || jar uf0M "$T/resources.ap_" -C src/main assets

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$MANIFEST" | head -1)
EOF
