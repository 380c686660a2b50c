#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied into target/aar (and, for tests, target/aar-test)
# on the class path, and links the app's resources with theirs through Debian's aapt:
# target/resources.ap_ for Robolectric and the R classes in target/generated-sources/r.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  dest="$t/test-classes"
  [[ -f "$t/aar/$name.aar" ]] && dest="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null
  done
  [[ $dest == "$t/classes" ]] || continue
  if [[ -d $dir/res ]]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"
