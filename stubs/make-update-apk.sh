#!/usr/bin/env bash
# Stand-in for a real release build: makes a minimal signed update APK of this package (manifest
# only, no code) with the given versionName and versionCode, for update runs and tests.
# Usage: stubs/make-update-apk.sh <out-dir> <versionName> <versionCode> [appId]
# Writes <out-dir>/<appId>-<versionName>-<versionCode>.apk (the name pattern TavernStub.java reads)
# signed (v1, jarsigner) with <out-dir>/update-key.jks, made on first use.
set -euo pipefail
out=$1 name=$2 code=$3 app=${4:-tavernium}
res=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$out"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="io.github.galretor.tavernium"
    android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" />
    <application android:label="Tavernium" android:hasCode="false" />
</manifest>
XML
key="$out/update-key.jks"
if [ ! -f "$key" ]; then
    keytool -genkeypair -keystore "$key" -storepass tavernium -keypass tavernium -alias update \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Tavernium Update Stub" >/dev/null 2>&1
fi
apk="$out/$app-$name-$code.apk"
aapt package -f -M "$work/AndroidManifest.xml" -I "$res" -F "$work/unsigned.apk"
jarsigner -keystore "$key" -storepass tavernium -keypass tavernium -sigalg SHA256withRSA \
    -digestalg SHA-256 -signedjar "$apk" "$work/unsigned.apk" update >/dev/null
echo "$apk"
