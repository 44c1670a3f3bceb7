# Links the app's resources and assets with Debian's aapt2 and unpacks the androidx AARs.
# Runs in generate-sources (exec-maven-plugin), from the project folder; target/aar/*.aar were
# copied there by maven-dependency-plugin:copy-dependencies.
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
[ -f $FW ] && command -v aapt2 >/dev/null || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar-x $T/flat $T/generated-sources/r $T/generated-test-resources
mkdir -p $T/aar-x $T/flat $T/generated-sources/r $T/classes $T/generated-test-resources/com/android/tools
OVERLAYS= PKGS=
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -qo "$aar" -d "$d"
  # The AAR's code goes into target/classes, which is on the compile and test class paths.
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  # Its resources become an overlay of the link, and its package gets an R class.
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
    OVERLAYS="$OVERLAYS -R $T/flat/$n.zip"
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
# The app's own resources come last, so they override the libraries'.
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml -A src/main/assets \
  --auto-add-overlay --extra-packages "${PKGS#:}" --java $T/generated-sources/r \
  $OVERLAYS -R $T/flat/app.zip
# Where Robolectric finds the manifest and the linked resources with the assets.
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOP
