#!/bin/sh
# Stand-in TLS key for the update server stub (tests only). Run by the build (exec-maven-plugin,
# generate-test-resources): makes a self-signed certificate for updates.example in a PKCS12 file
# ($1, default target/stubs/updates.p12) unless the file is already there. The test JVM uses that
# file as its trust store (-Djavax.net.ssl.trustStore) and stubs/.../UpdateServer.kt as its key store.
set -e
out="${1:-target/stubs/updates.p12}"
[ -s "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
rm -f "$out"
keytool -genkeypair -noprompt -alias updates -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=updates.example" -ext "SAN=dns:updates.example" \
    -storetype PKCS12 -keystore "$out" -storepass changeit -keypass changeit
