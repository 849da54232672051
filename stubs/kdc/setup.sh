#!/usr/bin/env bash
# Stands in for the domain's KDC: a loopback MIT Kerberos KDC for the Delivery Controller stand-in's
# Negotiate/Kerberos path. Realm EXAMPLE.TEST on 127.0.0.1:60088 (tcp and udp); user monitor, password Passw0rd!,
# pre-authentication required as in a domain; HTTP/<the stand-in's addresses> and HTTP/localhost in <folder>/http.keytab.
# Config, database and pid file stay in <folder>; a re-run stops the old KDC and starts afresh.
# Usage: bash stubs/kdc/setup.sh [folder, default target/kdc]
set -euo pipefail
cd "$(dirname "$0")/../.."
dpkg -s krb5-kdc krb5-admin-server krb5-user >/dev/null 2>&1 || { apt-get update -qq &&
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq krb5-kdc krb5-admin-server krb5-user >/dev/null; }
mkdir -p "${1:-target/kdc}"
d=$(cd "${1:-target/kdc}" && pwd) realm=EXAMPLE.TEST port=60088
export KRB5_CONFIG=$d/krb5.conf KRB5_KDC_PROFILE=$d/kdc.conf KRB5CCNAME=$d/ccache
p=$(cat "$d/kdc.pid" 2>/dev/null || true)
if [ -n "$p" ] && [ "$(cat /proc/"$p"/comm 2>/dev/null)" = krb5kdc ]; then kill "$p"; tail --pid="$p" -f /dev/null; fi
rm -f "$d"/principal* "$d"/stash "$d"/http.keytab "$d"/kdc.pid
cat >"$KRB5_CONFIG" <<EOF
[libdefaults]
    default_realm = $realm
    dns_lookup_kdc = false
    dns_lookup_realm = false
    rdns = false
[realms]
    $realm = {
        kdc = 127.0.0.1:$port
    }
EOF
cat >"$KRB5_KDC_PROFILE" <<EOF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$port
    kdc_tcp_listen = 127.0.0.1:$port
[realms]
    $realm = {
        database_name = $d/principal
        key_stash_file = $d/stash
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }
[logging]
    kdc = FILE:$d/kdc.log
EOF
kdb5_util create -s -r $realm -P "$(head -c 18 /dev/urandom | base64)" >/dev/null
hosts="localhost 127.0.0.1 127.0.0.2 127.0.0.3"
{ echo 'addprinc +requires_preauth -pw Passw0rd! monitor'; for h in $hosts; do echo "addprinc -randkey HTTP/$h"; done
  echo "ktadd -k $d/http.keytab $(for h in $hosts; do printf 'HTTP/%s ' "$h"; done)"; } | kadmin.local >/dev/null
krb5kdc -P "$d/kdc.pid"
echo 'Passw0rd!' | kinit monitor >/dev/null
echo "java.security.krb5.conf=$d/krb5.conf"
echo "realm=$realm"
echo "keytab=$d/http.keytab"
