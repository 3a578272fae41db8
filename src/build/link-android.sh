#!/usr/bin/env bash
# Hace lo que el build de Gradle de una app Capacitor hace con los AAR:
# pone sus clases en el class path y enlaza todos los recursos con aapt.
# Uso: link-android.sh <target> <capacitor/src/main>
set -euo pipefail
target=$1
capacitor=$2
app=$(cd "$(dirname "$0")/../main" && pwd)
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# Extrae classes.jar y libs/*.jar de cada AAR en la carpeta de clases dada.
extract_classes() {
    local aar=$1 dest=$2 dir=$unpacked/$(basename "$1" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    return 0
}

res_args=(-S "$app/res" -S "$capacitor/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
    extract_classes "$aar" "$target/classes"
    dir=$unpacked/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 no conoce la forma corta <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done
# Solo los AAR que traen las pruebas y no el programa (androidx.test:monitor...).
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || extract_classes "$aar" "$target/test-classes"
done

# El framework con el que se enlaza: resources.arsc y manifiesto de android-all.
(cd "$target/framework-res" && rm -f ../framework-res.apk && jar cfM0 ../framework-res.apk resources.arsc AndroidManifest.xml)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --debug-mode \
    -M "$app/AndroidManifest.xml" \
    -I "$target/framework-res.apk" \
    "${res_args[@]}" \
    -A "$capacitor/assets" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.apk"
