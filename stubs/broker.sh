#!/usr/bin/env bash
# Stand-in for AWS IoT Core, a server this machine lacks: Debian's mosquitto with mutual TLS on
# 127.0.0.1:8883. Makes once, in .broker/, a CA, a server certificate for localhost and 127.0.0.1, a
# device certificate with its PKCS#8 key, and a Java trust store (.broker/truststore.jks) holding the
# CA; copies the device certificate and key into the storage directory given (default localstorage/);
# starts mosquitto in the background unless something already listens on 8883.
# Usage: stubs/broker.sh [storageDirectory]
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/.broker
store=${1:-localstorage}
cert() {
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$1" -keyout "$dir/$1.key" -out "$dir/$1.crt" "${@:2}" 2>/dev/null
}
if [ ! -f "$dir/truststore.jks" ]; then
    mkdir -p "$dir"
    cert ca
    cert localhost -CA "$dir/ca.crt" -CAkey "$dir/ca.key" -addext "subjectAltName=DNS:localhost,IP:127.0.0.1"
    cert device -CA "$dir/ca.crt" -CAkey "$dir/ca.key"
    printf 'listener 8883 127.0.0.1\ncafile %s/ca.crt\ncertfile %s/localhost.crt\nkeyfile %s/localhost.key\nrequire_certificate true\nallow_anonymous true\nuser root\n' \
        "$dir" "$dir" "$dir" > "$dir/mosquitto.conf"
    keytool -importcert -noprompt -storetype JKS -alias ca -file "$dir/ca.crt" -keystore "$dir/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
mkdir -p "$store"
cp "$dir/device.crt" "$store/certificate.pem.crt"
cp "$dir/device.key" "$store/private.pem.key"
listening() { (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null; }
if ! listening; then
    mosquitto -d -c "$dir/mosquitto.conf"
    for _ in $(seq 50); do listening && break; sleep 0.1; done
fi
