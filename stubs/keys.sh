#!/usr/bin/env bash
# Stand-in backend's TLS (host code): makes, only if missing, a self-signed key pair for every stand-in host
# in <outdir>/server.p12 and a trust store holding its certificate in <outdir>/truststore.p12 (password changeit).
set -euo pipefail
out=${1:-target/stubs}
keytool=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool=$JAVA_HOME/bin/keytool
[ -f "$out/server.p12" ] && [ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.cer"
san=ip:127.0.0.1
for host in $(awk '$1 == "127.0.0.1" { print $2 }' "$(dirname "$0")/hosts"); do san=$san,dns:$host; done
"$keytool" -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=KVN stand-in backend" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -alias stand-in -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
"$keytool" -importcert -noprompt -alias stand-in -file "$out/server.cer" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
