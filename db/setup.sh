#!/bin/bash
# Instala e inicia o servidor Firebird 3.0 e cria as bases do configColetaLeite.ini.
# A senha do SYSDBA é a que está criptografada em Senha no ini.
set -e
export DEBIAN_FRONTEND=noninteractive
cd "$(dirname "$0")/.."
SENHA=${SENHA:-masterkey}

if [ ! -x /usr/sbin/fbguard ] || ! command -v isql-fb >/dev/null; then
    apt-get install -y firebird3.0-server firebird3.0-utils
fi
if ! pgrep -x fbguard >/dev/null; then
    mkdir -p /run/firebird/3.0 && chown -R firebird:firebird /run/firebird
    su -s /bin/sh firebird -c "/usr/sbin/fbguard -daemon -forever"
fi
for i in $(seq 30); do
    (echo > /dev/tcp/127.0.0.1/3050) 2>/dev/null && break
    sleep 1
done

. /etc/firebird/3.0/SYSDBA.password
if [ "$ISC_PASSWORD" != "$SENHA" ]; then
    fbsvcmgr localhost:service_mgr -user SYSDBA -password "$ISC_PASSWORD" action_modify_user sec_username SYSDBA sec_password "$SENHA"
    sed -i "s/^ISC_PASSWORD=.*/ISC_PASSWORD=\"$SENHA\"/" /etc/firebird/3.0/SYSDBA.password
fi

cria() { # $1: seção do ini, $2: esquema
    local base=$(tr -d '\r' < configColetaLeite.ini | awk -F= -v s="[$1]" '/^\[/ {a = ($0 == s)} a && $1 == "Base" {print $2}')
    if [ ! -f "$base" ]; then
        { echo "CREATE DATABASE 'localhost:$base' USER 'SYSDBA' PASSWORD '$SENHA';"; cat "$2"; } | isql-fb -q -bail
        echo "Criada $base"
    fi
}
cria Base_Coleta db/coleta.sql
cria Base_Cliente db/cliente.sql
