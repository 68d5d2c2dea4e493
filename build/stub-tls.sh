#!/bin/bash
# Key store, trust store and hosts file for the HTTPS stand-ins (arg: target/stub).
set -euo pipefail
d=$1
hosts="backend.example support.example subscriptions.example links.example service.example downloads.example nl.vpn.example de.vpn.example fi.vpn.example pl.vpn.example bad.vpn.example"
mkdir -p "$d"
if [ ! -f "$d/server.jks" ]; then
  rm -f "$d/truststore.jks"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
    -ext "SAN=$(printf 'dns:%s,' $hosts | sed 's/,$//')" \
    -keystore "$d/server.jks" -storetype JKS -storepass changeit -keypass changeit
fi
if [ ! -f "$d/truststore.jks" ]; then
  keytool -exportcert -alias stub -keystore "$d/server.jks" -storepass changeit -file "$d/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$d/stub.cer" -keystore "$d/truststore.jks" -storetype JKS -storepass changeit
fi
echo "127.0.0.1 $hosts" > "$d/hosts"
