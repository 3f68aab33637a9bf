#!/bin/bash
# Starts LP Motorista under its host (Robolectric) with the stand-in dispatch server on
# https://127.0.0.1:8443 and reads commands from standard input: bash start.sh < exemplo.txt
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile < /dev/null
I=target/inicio
mkdir -p $I/com/android/tools $I/assets $I/servidor
# The server's self-signed key, which the start trusts (atualizar only accepts https).
[ -f $I/chave.p12 ] || keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore $I/chave.p12 \
    -storepass motorista -keypass motorista >/dev/null 2>&1
# For this run the bridge's server URL points at the stand-in server: the host reads the assets
# from the built package, so the run gets a copy of it with that config.
cp -r target/assets/. $I/assets/
sed 's#"url": *"[^"]*"#"url": "https://127.0.0.1:8443"#' src/main/assets/capacitor.config.json > $I/assets/capacitor.config.json
cp target/resources.ap_ $I/resources.ap_
(cd $I && jar ufM resources.ap_ assets/capacitor.config.json)
printf 'android_resource_apk=%s\nandroid_merged_manifest=src/main/AndroidManifest.xml\nandroid_merged_assets=%s\nandroid_custom_package=com.branotec.motorista\n' \
    $I/resources.ap_ $I/assets > $I/com/android/tools/test_config.properties
# The update that the server offers is the app's own package, as the build made it.
cp target/resources.ap_ $I/servidor/LP-Motorista.apk
exec java -Djavax.net.ssl.trustStore=$I/chave.p12 -Djavax.net.ssl.trustStorePassword=motorista \
    -Drobolectric.usePreinstrumentedJars=false -Dinicio.chaves=$I/chave.p12 -Dinicio.senha=motorista \
    -Dinicio.pasta=$I/servidor -Dinicio.token="${TOKEN:-abc}" \
    -cp "$I:target/test-classes:target/classes:$(cat target/cp.txt)" com.branotec.motorista.stubs.Inicio
