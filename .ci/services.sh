#!/usr/bin/env bash
# Installs (if missing) and starts in the background the outside servers that the Azure and SMB
# tests use: Azurite's blob service on 127.0.0.1:10000 (its well-known dev account) and Samba on
# 127.0.0.1:445 with share "pgshare", user "pg", password "pg" (SMB1 allowed for jcifs 1.3.17).
# Idempotent: a server whose port already answers is left as it is. State lives in $DIR.
set -euo pipefail
DIR=${PG_SERVICES_DIR:-${TMPDIR:-/tmp}/pg-ci-services}
mkdir -p "$DIR"/azurite "$DIR"/share "$DIR"/samba/{run,lock,state,cache,private}

quiet() { "$@" >"$DIR/install.log" 2>&1 || { cat "$DIR/install.log"; exit 1; }; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
  for _ in $(seq 60); do answers "$1" && return 0; sleep 1; done
  echo "$2 did not answer on 127.0.0.1:$1; see $3" >&2; cat "$3" >&2; exit 1
}

apt_updated=
apt_install() {
  [ -n "$apt_updated" ] || { quiet apt-get update -q; apt_updated=1; }
  DEBIAN_FRONTEND=noninteractive quiet apt-get install -y -q "$@"
}

# Azurite 3.35 is the last release that runs on Node.js below 21.
command -v npm >/dev/null || apt_install nodejs npm
command -v azurite-blob >/dev/null || quiet npm install -g --no-fund --no-audit azurite@3.35.0
if ! answers 10000; then
  setsid nohup azurite-blob --blobHost 127.0.0.1 --blobPort 10000 --location "$DIR/azurite" --silent --disableTelemetry \
    >"$DIR/azurite.log" 2>&1 </dev/null &
  wait_for 10000 Azurite "$DIR/azurite.log"
fi

command -v smbd >/dev/null || apt_install samba
cat >"$DIR/samba/smb.conf" <<EOF
[global]
  server role = standalone server
  server min protocol = NT1
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  passdb backend = tdbsam
  pid directory = $DIR/samba/run
  lock directory = $DIR/samba/lock
  state directory = $DIR/samba/state
  cache directory = $DIR/samba/cache
  private dir = $DIR/samba/private
  log file = $DIR/samba/log.%m
  load printers = no
  disable spoolss = yes
[pgshare]
  path = $DIR/share
  read only = no
  valid users = pg
EOF
id pg >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin pg
chown pg "$DIR/share"
printf 'pg\npg\n' | quiet smbpasswd -c "$DIR/samba/smb.conf" -a -s pg
# A system smbd that the install started has another configuration: ours replaces it. Only that
# one is stopped, by the pid in its pid file (in the pid directory smbd was built with).
if answers 445 && ! pgrep -F "$DIR/samba/run/smbd.pid" smbd >/dev/null 2>&1; then
  pkill -F "$(smbd -b | sed -n 's/^ *PIDDIR: *//p')/smbd.pid" -x smbd || true; sleep 1
fi
if ! answers 445; then
  smbd -s "$DIR/samba/smb.conf" -D
  wait_for 445 Samba "$DIR/samba/log.smbd"
fi
