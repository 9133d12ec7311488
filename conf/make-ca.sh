#!/usr/bin/env bash
# Makes the signing CA that the `security.*` settings point at: conf/ca/ca.pem (a self-signed
# root certificate, also used as the signing certificate) and conf/ca/ca-key.pem (its RSA key).
# Keeps an existing CA.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p ca
if [ ! -f ca/ca.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/O=Acme/CN=Acme Manager CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
    -keyout ca/ca-key.pem -out ca/ca.pem 2>/dev/null
fi
