#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in phase
# generate-sources, after build/aar-bridge.groovy (phase initialize) has put the AAR classes on the
# class path and listed the resolved main-scope AARs in target/aar-classes/aars-main.txt.
#  1. aapt (Debian package `aapt`, -I Debian's framework-res.apk from `android-framework-res`):
#     app res + every listed AAR's res -> target/resources.ap_ (what Robolectric loads) and
#     R.java for every library package -> target/generated-sources/aapt-r (compiled with main code).
#     Copies of all res/ and of the manifest first go through build/aapt1-compat.awk (aapt2-only
#     syntax, android: attributes newer than API 29, and those named in the environment variable
#     AAPT1_DROP_ATTRS, from the pom property android.aapt1.dropAttrs); see target/aapt1-compat.log.
#     The app's own R.java is NOT taken from aapt: the committed one is used. Its ids are
#     pinned with a public.xml: res/values/public*.xml if the app keeps one, else one generated
#     from the committed R.java (build/rfields.awk + build/r2public.awk); a guard fails the
#     build if any id in the committed R.java differs from the id in the resource apk.
#  2. target/build-src: src/main/java less the files and folders that build/excluded.txt keeps out
#     of the build (one path a line under src/main/java, a folder ending in /; # starts a reason).
#  3. target/AndroidManifest.xml (package from the namespace, <uses-sdk> from the pom) and
#     target/test-classes/com/android/tools/test_config.properties telling
#     Robolectric where the manifest and the resource apk are (as AGP does).
# Needs: bash, unzip, sed, awk, grep, aapt + /usr/share/android-framework-res/framework-res.apk.
set -euo pipefail
basedir=${1:?usage: android-prep.sh BASEDIR NAMESPACE [MIN_SDK TARGET_SDK]}; target="$basedir/target"
namespace=${2:?namespace}; min_sdk=${3:-26}; target_sdk=${4:-35}
src_manifest="$basedir/src/main/AndroidManifest.xml"
framework_res=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-prep: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework_res" ] || { echo "android-prep: $framework_res missing (apt-get install -y android-framework-res)" >&2; exit 1; }
aar_list="$target/aar-classes/aars-main.txt"
[ -f "$aar_list" ] || { echo "android-prep: $aar_list missing (written by build/aar-bridge.groovy)" >&2; exit 1; }

gen="$target/generated-sources/aapt-r"; rtmp="$target/aapt-r-all"
testres="$target/test-classes/com/android/tools"
rm -rf "$target/aar" "$target/app-res" "$gen" "$rtmp" "$target/generated-res" "$target"/aapt1-*.txt "$target"/aapt1-compat.log
mkdir -p "$target/aar" "$gen" "$rtmp" "$testres"

# the sources that are built: src/main/java less build/excluded.txt
rm -rf "$target/build-src"; mkdir -p "$target/build-src"
( cd "$basedir/src/main/java" && find . -type f | sed 's|^\./||' |
  awk -v list="$basedir/build/excluded.txt" 'BEGIN { while ((getline l < list) > 0) { sub(/#.*/, "", l); gsub(/[ \t]+/, "", l); if (l != "") out[l] = 1 } }
    { for (p in out) if ($0 == p || (p ~ /\/$/ && index($0, p) == 1)) next; print }' |
  xargs cp --parents -t "$target/build-src" )

# "merged" manifest as AGP would write it: package from the namespace, <uses-sdk> from the pom
# (library manifests are not merged: their providers/activities are not needed under Robolectric)
manifest="$target/AndroidManifest.xml"
if grep -q 'package="' "$src_manifest"; then cp "$src_manifest" "$manifest"
else sed -E "0,/<manifest/s//<manifest package=\"$namespace\"/" "$src_manifest" > "$manifest"; fi
if ! grep -q '<uses-sdk[[:space:]]' "$manifest"; then
  sed -i -E "0,/<application/s//<uses-sdk android:minSdkVersion=\"$min_sdk\" android:targetSdkVersion=\"$target_sdk\" \/>\n    <application/" "$manifest"
fi
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

mkdir -p "$target/app-res"
if [ -d "$basedir/src/main/res" ]; then cp -r "$basedir/src/main/res/." "$target/app-res/"; fi
res_args=(-S "$target/app-res")   # first -S wins over later ones (app overrides libraries)
pkgs=()
while read -r name aar; do
  [ -n "$name" ] || continue
  d="$target/aar/$name"
  mkdir -p "$d" && { unzip -qo "$aar" -d "$d" AndroidManifest.xml R.txt 'res/*' 2>/dev/null || true; }
  # the package of every library that has R entries gets an R class (aapt --extra-packages)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done < "$aar_list"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)

# aapt v1 compatibility: rewrite the copies (app res, AAR res, manifest) in place
dirs=(); for ((i = 1; i < ${#res_args[@]}; i += 2)); do dirs+=("${res_args[i]}"); done
"$AAPT" dump resources "$framework_res" |
  sed -n 's/^ *spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' |
  sort -u | { grep -vxF -f <(printf '%s\n' ${AAPT1_DROP_ATTRS:-} | grep .) || true; } > "$target/aapt1-known-attrs.txt"
: > "$target/aapt1-dropped-styleables.txt"; : > "$target/aapt1-compat.log"
mapfile -t xmls < <({ grep -rlE 'android:[A-Za-z0-9_]+=|<id[[:space:]]|name="android:' --include='*.xml' "${dirs[@]}" || true; echo "$manifest"; })
awk -v known="$target/aapt1-known-attrs.txt" -v dropped="$target/aapt1-dropped-styleables.txt" \
    -v logfile="$target/aapt1-compat.log" -f "$basedir/build/aapt1-compat.awk" "${xmls[@]}"
for f in "${xmls[@]}"; do mv "$f.aapt1" "$f"; done
if [ -s "$target/aapt1-compat.log" ]; then
  echo "android-prep: dropped for aapt v1 (unknown to API 29, or in android.aapt1.dropAttrs):" \
    "$(sed 's/.*: //' "$target/aapt1-compat.log" | sort | uniq -c | awk '{printf "%s%s x%s", sep, $2, $1; sep=", "}')" \
    "(details: target/aapt1-compat.log)"
fi

# Pin the app's ids to the committed R.java: a hand-kept res/values/public*.xml wins; otherwise
# one is generated from src/main/java/<package>/R.java into target/generated-res/public.
app_dir=$(echo "$app_pkg" | tr . /)
committed_r="$basedir/src/main/java/$app_dir/R.java"
res_names() { # "type name" of every resource defined in the given res/ dirs
  for res in "$@"; do
    for f in "$res"/*/*; do # file-based: res/<type>[-qualifiers]/<name>.<ext>
      dir=${f%/*}; dir=${dir##*/}; type=${dir%%-*}
      if [ "$type" = values ] || [ ! -f "$f" ]; then continue; fi
      n=${f##*/}; echo "$type ${n%%.*}"
    done
    cat "$res"/values*/*.xml 2>/dev/null | tr '\n' ' ' |
      grep -oE '<(string|style|color|dimen|integer|bool|attr|plurals|string-array|integer-array|array|fraction|item|declare-styleable)[[:space:]][^>]*>' |
      sed -nE 's/^<item[[:space:]](.*[[:space:]])?type="([^"]+)".*$/\2 &/p; s/^<(string-array|integer-array)[[:space:]]/array &/p; s/^<(string|style|color|dimen|integer|bool|attr|plurals|array|fraction|declare-styleable)[[:space:]].*/\1 &/p' |
      sed -nE 's/^([a-z-]+) .*[[:space:]]name="([^"]+)".*/\1 \2/p' || true
  done
}
if ! ls "$basedir"/src/main/res/values/public*.xml >/dev/null 2>&1 && [ -f "$committed_r" ]; then
  res_names "${dirs[@]}" | sort -u > "$target/res-names.txt"
  mkdir -p "$target/generated-res/public/values"
  awk -f "$basedir/build/rfields.awk" "$committed_r" |
    awk -v names="$target/res-names.txt" -f "$basedir/build/r2public.awk" > "$target/generated-res/public/values/public.xml"
  res_args+=(-S "$target/generated-res/public")
fi

echo "android-prep: aapt over the app and ${#dirs[@]} res dirs, R classes for ${#pkgs[@]} library packages"
echo "+ aapt package -f -m --auto-add-overlay -M $manifest -S ... -I $framework_res --extra-packages ... -J $rtmp -F $target/resources.ap_"
assets_args=(); [ -d "$basedir/src/main/assets" ] && assets_args=(-A "$basedir/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${assets_args[@]}" \
  -I "$framework_res" \
  --extra-packages "$extra" \
  -J "$rtmp" -F "$target/resources.ap_"
# keep only the libraries' R.java (the app's R is the committed one)
( cd "$rtmp" && find . -name R.java ! -path "./$app_dir/R.java" -exec cp --parents {} "$gen" \; )
cp "$rtmp/$app_dir/R.java" "$target/aapt-app-R.java"   # for reference: ids aapt gave new resources
# guard: every id in the committed R.java must be what aapt gave that resource
if [ -f "$committed_r" ]; then
  awk -f "$basedir/build/rfields.awk" "$target/aapt-app-R.java" > "$target/aapt-app-R.txt"
  awk -f "$basedir/build/rfields.awk" "$committed_r" | awk -v aapt="$target/aapt-app-R.txt" '
    BEGIN { while ((getline l < aapt) > 0) { split(l, a, " "); id[a[1] " " a[2]] = a[3] } }
    !(($1 " " $2) in id) { print "android-prep: WARNING R." $1 "." $2 " (" $3 ") is in the committed R.java but in no res/" > "/dev/stderr"; next }
    id[$1 " " $2] != $3 { print "android-prep: ERROR R." $1 "." $2 " is " $3 " in the committed R.java but " id[$1 " " $2] " in the resource apk" > "/dev/stderr"; bad++ }
    END { exit bad > 0 }'
fi
# Library code still reads R.styleable.S_android_X for each <attr name="android:X"/> dropped above
# (androidx.core: ColorStateListItem_android_lStar): alias it to the index of S_X when S has one.
sort -u "$target/aapt1-dropped-styleables.txt" | while read -r s x; do
  s=${s//./_}
  find "$gen" -name R.java -exec sed -i -E \
    "s/^([[:space:]]*)public static final int ${s}_${x}[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static final int ${s}_android_${x} = \2;/" {} +
done

cat > "$testres/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$basedir/src/main/assets
android_custom_package=$app_pkg
PROPS
