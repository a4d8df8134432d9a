# Unpacks the AARs that copy-dependencies brought into target/aar: their classes join target/classes, their res is
# compiled with the app's by aapt into the apk that Robolectric loads (test_config.properties), with their R classes.
set -e
cd target
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
rm -rf gen && mkdir -p gen test-classes/com/android/tools
aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -m -J gen --extra-packages "${pkgs#:}"
rm gen/com/elnelor/app/R.java
javac -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(cd .. && pwd)/src/main/AndroidManifest.xml" \
  "$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
