#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, makes their resources readable by aapt v1, links the app's and their resources
# into R.java files and target/thumper.ap_ (read by Robolectric), gathers their classes, and makes
# the TLS key pair and trust store of the backend stand-in (stubs/backend).
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$target/aars"
rm -rf "$target/aar-classes" && mkdir -p "$target/aar-classes" "$target/generated-sources/r"
res=() packages=()
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes"
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 rejects <id name=".."/>, a format on android: attrs, and "@id/" ahead of its definition
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
    -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' {} +
  find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -m -J "$target/generated-sources/r" -F "$target/thumper.ap_"

if [ ! -f "$target/truststore.p12" ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service-host.example \
    -ext SAN=dns:service-host.example,dns:app-backend.example,dns:app-host.example,dns:vendor.example \
    -keystore "$target/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore "$target/backend.p12" -storepass changeit -file "$target/backend.cer"
  keytool -importcert -noprompt -alias backend -file "$target/backend.cer" \
    -keystore "$target/truststore.p12" -storetype PKCS12 -storepass changeit
fi
