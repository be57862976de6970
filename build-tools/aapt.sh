#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after maven-dependency-plugin copied every AAR to
# $AAR_DIR/main and $AAR_DIR/test: explodes each AAR, unzips its classes into target/(test-)classes,
# then runs Debian's aapt once over src/main/res and every AAR's res/ for R.java (app and libraries)
# and the resource APK that Robolectric loads.
set -euo pipefail
: "${BASEDIR:?}" "${AAR_DIR:?}" "${GEN_DIR:?}" "${APK:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$FRAMEWORK_RES" ] && command -v aapt >/dev/null || { echo "apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
res_args=(-S "$BASEDIR/src/main/res")
extra_pkgs=()
for scope in main test; do
  dir="$AAR_DIR/$scope"; out="$dir/exploded"
  [ "$scope" = main ] && classes="$CLASSES_DIR" || classes="$TEST_CLASSES_DIR"
  mkdir -p "$classes"; rm -rf "$out"; mkdir -p "$out"
  shopt -s nullglob
  for aar in "$dir"/*.aar; do
    x="$out/$(basename "$aar" .aar)"; mkdir -p "$x"
    unzip -qo "$aar" -d "$x"; rm -f "$aar"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$classes"
    for lib in "$x"/libs/*.jar; do unzip -qo "$lib" -d "$classes"; done
    if [ -d "$x/res" ] && [ -n "$(find "$x/res" -type f -print -quit)" ]; then
      # aapt2-only syntax that aapt1 rejects: <id name=.../> and format on android: attrs
      find "$x/res" -path '*/values*/*.xml' -type f -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="\([^"]*\)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
      res_args+=(-S "$x/res")
    fi
    [ -s "$x/R.txt" ] && extra_pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  done
  shopt -u nullglob
  rm -f "$classes/META-INF/MANIFEST.MF"
done
rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR" "$(dirname "$APK")"
extra_args=()
if [ ${#extra_pkgs[@]} -gt 0 ]; then IFS=: ; extra_args=(--extra-packages "${extra_pkgs[*]}"); unset IFS; fi
aapt package -f -m --auto-add-overlay -M "$BASEDIR/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${extra_args[@]}" -J "$GEN_DIR" -F "$APK"
