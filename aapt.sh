# Makes R and the resource package from src/main/res, the AARs' res and the assets (Debian's aapt).
set -e
T=${1:-target}; mkdir -p $T/generated-sources/r $T/classes
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  (cd $T/classes && unzip -qo "$d/classes.jar")
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then RES="$RES -S $d/res"; PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PKGS#:}"
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
P
mkdir -p $T/test-classes
for a in $T/test-aar/*.aar; do [ -f "$a" ] || continue; unzip -p $a classes.jar > $T/test-aar/tmp.jar; (cd $T/test-classes && unzip -qo ../test-aar/tmp.jar); done
