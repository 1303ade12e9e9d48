#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR to target/aars/<scope>/<artifact>.aar.
#  0. unzip each AAR to target/aars/<scope>/<artifact>/
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (compile scope) or
#     target/test-classes (test scope), so kotlinc and surefire see them as ordinary classes.
#  2. aapt: app res and assets + every AAR's res -> one resource table (target/android/resources.ap_,
#     read by Robolectric via test_config.properties) + R.java for the app package and for
#     every library package that has resources (--extra-packages), all with the same ids.
#  3. javac R.java -> target/classes (library R classes; the app keeps its own R.java).
# Usage: android-res.sh <basedir> <build-dir> <java.home>
set -euo pipefail
base=$1 out=$2 jhome=$3
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
aars=$out/aars; work=$out/android
uz() { unzip -qo "$@" || [ $? -eq 11 ]; }   # 11 = some listed names not in the archive: fine

# --- 0. unpack AARs -----------------------------------------------------------------------
for f in "$aars"/*/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  uz "$f" -d "$d" classes.jar 'libs/*' R.txt AndroidManifest.xml 'res/*' 2>/dev/null
  # Make AAR values XML digestible by Debian's aapt (v1, framework API 29):
  #  - aapt2-only shorthand <id name="x"/>  ->  <item type="id" name="x"/>
  #  - drop framework attrs newer than API 29: android:lStar (API 31; in core's
  #    ColorStateListItem styleable, whose R field only ColorStateListInflaterCompat reads)
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*(/>|>\s*</id>)}{<item type="id" name="$1"/>}g;
      s{<attr name="android:lStar"\s*/>}{}g;'
  fi
  touch "$d"
done

# --- 1. AAR classes onto the class paths ----------------------------------------------
for scope in compile test; do
  dest=$out/classes; [ $scope = test ] && dest=$out/test-classes
  stamp=$work/classes-$scope.stamp
  [ -d "$aars/$scope" ] || continue
  if [ -f "$stamp" ] && [ -z "$(find "$aars/$scope" -name classes.jar -newer "$stamp" | head -1)" ]; then continue; fi
  mkdir -p "$dest" "$work"
  for d in "$aars/$scope"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then uz "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.version'; fi
    done
  done
  touch "$stamp"
done

# --- 2. aapt ------------------------------------------------------------------------------
# The manifest Robolectric sees: the app's, plus the <activity> entries of test-scope AARs
# (ui-test-manifest's ComponentActivity for createComposeRule(), androidx.test's invoker
# activities). Library manifests are otherwise NOT merged (no providers/receivers/permissions).
gen=$work/gen apk=$work/resources.ap_ manifest=$work/AndroidManifest.xml
mkdir -p "$work"
perl -e '
  my $read = sub { local $/; open my $f, "<", $_[0] or die "$_[0]: $!"; <$f> };
  my $app = $read->(shift); my $extra = "";
  for my $m (@ARGV) { my $t = $read->($m); $t =~ s{<!--.*?-->}{}gs;
    $extra .= "        $1\n" while $t =~ m{(<activity\b(?:[^>]*/>|.*?</activity>))}gs; }
  $app =~ s{</application>}{$extra    </application>} or die "no </application>";
  print $app;' "$base/src/main/AndroidManifest.xml" "$aars"/test/*/AndroidManifest.xml > "$manifest.tmp"
cmp -s "$manifest.tmp" "$manifest" && rm "$manifest.tmp" || mv "$manifest.tmp" "$manifest"
inputs=("$manifest" "$base/src/main/res" "$base/src/main/assets")
res_args=(-S "$base/src/main/res") pkgs=()
for d in "$aars"/compile/*/ "$aars"/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  lib_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # only libraries that declare resources have an R class that their code references
  [ -s "$d/R.txt" ] && pkgs+=("$lib_pkg")
  [ -d "$d/res" ] && res_args+=(-S "${d%/}/res") && inputs+=("${d%/}/res")
done
if [ ! -f "$apk" ] || [ -n "$(find "${inputs[@]}" -newer "$apk" | head -1)" ]; then
  rm -rf "$gen" && mkdir -p "$gen"
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" -I "$fw" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$extra" -J "$gen" -F "$apk.tmp"
  mv "$apk.tmp" "$apk"
  # --- 3. R classes ---------------------------------------------------------------------
  mkdir -p "$out/classes"
  rm -f "$gen/shop/kvnpanel/vpn/R.java"   # the app's R is src/main/java/shop/kvnpanel/vpn/R.java (same ids, res/values/public.xml)
  find "$gen" -name R.java > "$work/r-sources.txt"
  "$jhome/bin/javac" -nowarn -encoding UTF-8 --release 17 -d "$out/classes" "@$work/r-sources.txt"
  echo "android-res.sh: $(wc -l < "$work/r-sources.txt") R classes, $(unzip -l "$apk" | tail -1 | awk '{print $2}') entries in resources.ap_"
fi
