#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class path and links all resources.
set -eu
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
args=() packages=com.getcapacitor.android
for aar in target/dependency/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml"
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p $gen
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
    -S $cap/res "${args[@]}" -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $gen --extra-packages $packages -F target/resources.ap_
rm $gen/com/jaldalix/central/myexpense/R.java
