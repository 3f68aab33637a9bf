#!/bin/bash
# The Android build steps that Maven has no plug-in for here: fetches Capacitor's Android library
# from npm, unpacks the AARs (classes into target/classes, res for aapt), merges the assets and runs
# Debian's aapt once for the resource table (target/resources.ap_) and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=$T/capacitor/package/capacitor/src/main
if [ ! -d $CAP ]; then
    mkdir -p $T/capacitor
    (cd $T/capacitor && npm pack --silent @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz)
fi
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/assets
res=(-S src/main/res -S $CAP/res)
pacotes=com.getcapacitor.android
for aar in $(tr ':' '\n' < $T/aar.txt); do
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes 
        # aapt 1 knows neither the API 31 attribute android:lStar nor the <id> tag of aapt 2.
        [ ! -d "$d/res" ] || grep -rlE 'android:lStar|<id ' "$d/res" \
            | xargs -r sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' || true
    fi
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        res+=(-S "$d/res")
        pacotes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$pacotes" -I /usr/share/android-framework-res/framework-res.apk \
    -m -J $T/generated-sources/r -F $T/resources.ap_ -A $T/assets
# The app's R is the first commit's src/main/java/com/branotec/motorista/R.java.
rm -f $T/generated-sources/r/com/branotec/motorista/R.java
