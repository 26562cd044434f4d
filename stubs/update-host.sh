#!/usr/bin/env bash
# Stand-in for the update download host downloads.example, which can't be had here. Serves FOLDER
# over HTTPS on 127.0.0.1:443 with openssl s_server, under a self-signed certificate for
# downloads.example, and writes the JVM settings that point the unchanged HttpsUpdateTransport at
# it: a hosts file and a trust store holding that certificate, as a java @argfile.
#
#   stubs/update-host.sh FOLDER [STATE]    (STATE defaults to /tmp/update-host)
#
# FOLDER holds what the host publishes, e.g. pobierz/linux/wersja-linux.json and the package file
# it names. Runs in the foreground as root (port 443) until stopped.
set -euo pipefail
folder=$(cd "${1:?usage: update-host.sh FOLDER [STATE]}" && pwd)
state=${2:-/tmp/update-host}
mkdir -p "$state"
rm -f "$state/truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=downloads.example \
    -addext subjectAltName=DNS:downloads.example \
    -keyout "$state/key.pem" -out "$state/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias downloads.example -file "$state/cert.pem" \
    -keystore "$state/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 downloads.example" > "$state/hosts"
cat > "$state/jvm-options" <<OPTIONS
-Djdk.net.hosts.file=$state/hosts
-Djavax.net.ssl.trustStore=$state/truststore.p12
-Djavax.net.ssl.trustStorePassword=changeit
OPTIONS
echo "JVM settings: @$state/jvm-options" >&2
cd "$folder"
exec openssl s_server -quiet -accept 127.0.0.1:443 -cert "$state/cert.pem" -key "$state/key.pem" -WWW
