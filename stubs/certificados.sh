#!/bin/sh
# Regenerates the trust files for the stand-in of the app's server (the results are committed):
# a test CA (src/main/assets/GeoTrustTLSRSACAG1.cer), the server certificate it signs for every
# host name the app uses (src/main/assets/torsalin.com.cer), the server's key and chain
# (stubs/servidor.p12, password as in ServidorEmergencias.CLAVE) and a copy of Debian's DigiCert
# Global Root G2 (src/main/assets/DigiCertGlobalRootG2.cer).
set -e
cd "$(dirname "$0")/.."
A=src/main/assets; P=emergencias; D=9500; T=$(mktemp -d)
HOSTS="localhost app-host.example provider.example app-config.example config-server.example sos-service.example servidor.example servidor-emergencias.example terms-host.example"
SAN=$(echo $HOSTS | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')
mkdir -p $A
cp /usr/share/ca-certificates/mozilla/DigiCert_Global_Root_G2.crt $A/DigiCertGlobalRootG2.cer
keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity $D -keystore $T/ca.p12 -storepass $P \
  -dname "CN=CA de pruebas del servidor de emergencias" -ext bc:c -ext ku:c=keyCertSign,cRLSign
keytool -exportcert -rfc -alias ca -keystore $T/ca.p12 -storepass $P -file $A/GeoTrustTLSRSACAG1.cer
rm -f stubs/servidor.p12
keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity $D -keystore stubs/servidor.p12 \
  -storepass $P -dname "CN=app-host.example"
keytool -certreq -alias servidor -keystore stubs/servidor.p12 -storepass $P -file $T/servidor.csr
keytool -gencert -rfc -alias ca -keystore $T/ca.p12 -storepass $P -validity $D -infile $T/servidor.csr \
  -outfile $A/torsalin.com.cer -ext san=$SAN -ext ku:c=digitalSignature,keyEncipherment -ext eku=serverAuth
keytool -importcert -noprompt -alias ca -file $A/GeoTrustTLSRSACAG1.cer -keystore stubs/servidor.p12 -storepass $P
keytool -importcert -alias servidor -file $A/torsalin.com.cer -keystore stubs/servidor.p12 -storepass $P
rm -r $T
