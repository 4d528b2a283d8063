#!/usr/bin/env bash
# What Maven cannot do for this Android build, run by the pom in generate-sources after the AARs are
# copied to target/aar (target/aar-test for test scope): put each AAR's classes on the class path,
# and let Debian's aapt build R and the resource apk from the app's and the libraries' res.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"

res=()
packages=()
sums=" "
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    case $aar in "$t"/aar-test/*) out=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
    done
    [[ $out == "$t/classes" && -d $dir/res && -n $(ls -A "$dir/res") ]] || continue
    # aapt v1 refuses an attr declared in two res dirs, even identical ones: take each res dir once
    sum=$(cd "$dir/res" && find . -type f | sort | xargs cat | md5sum | cut -c1-32)
    [[ $sums == *" $sum "* ]] && continue
    sums="$sums$sum "
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.lornetro.developer.hipercontrole
EOF
