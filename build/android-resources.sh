#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root. Unpacks the AAR dependencies that
# copy-dependencies put in target/aars: their classes (classes.jar and libs/*.jar, one AAR at a
# time) into target/classes. Then Debian's aapt packages the manifest, the app's resources and
# assets, and the AARs' resources into target/resources.ap_, which Robolectric reads, and writes
# their R classes into target/generated-sources/r. The res of com.android.support and android.arch AARs clashes with
# androidx core's and is left out.
set -euo pipefail
mkdir -p target/classes target/generated-sources/r
args=()
pkgs=()
for aar in target/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    case "$(basename "$aar")" in com.android.support.*|android.arch.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${args[@]}" "${extra[@]}" \
    -J target/generated-sources/r -F target/resources.ap_
