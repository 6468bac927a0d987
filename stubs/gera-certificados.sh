#!/usr/bin/env bash
# Makes, with the JDK's keytool, what a run against the stand-in needs, in folder $1 (default: target/stub):
#   cliente.pfx    client certificate (PKCS#12, password 123456, CNPJ 12345678000195 in its subject), valid from today
#   expirado.pfx   the same kind of certificate, expired (for the error path)
#   servidor.p12   the stand-in's server key store (password stubpass)
#   config/        the loader's config folder: NFeCacertsAll (trusts the stand-in) and BlackListURL.txt
set -e
dir=${1:-target/stub}
rm -rf "$dir" && mkdir -p "$dir/config"
kt() { keytool -genkeypair -keyalg RSA -keysize 2048 -storetype PKCS12 "$@"; }
kt -alias cliente -dname "CN=EMPRESA TESTE LTDA:12345678000195, O=ICP-Brasil, C=BR" -validity 365 \
   -keystore "$dir/cliente.pfx" -storepass 123456
kt -alias cliente -dname "CN=EMPRESA TESTE LTDA:12345678000195, O=ICP-Brasil, C=BR" -startdate -400d -validity 30 \
   -keystore "$dir/expirado.pfx" -storepass 123456
kt -alias servidor -dname "CN=localhost" -validity 365 -keystore "$dir/servidor.p12" -storepass stubpass
keytool -exportcert -alias servidor -keystore "$dir/servidor.p12" -storepass stubpass -file "$dir/servidor.cer"
keytool -importcert -noprompt -alias sefaz -file "$dir/servidor.cer" -storetype JKS \
   -keystore "$dir/config/NFeCacertsAll" -storepass changeit
echo "https://localhost/ConsultaBlackList" > "$dir/config/BlackListURL.txt"
