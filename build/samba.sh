#!/usr/bin/env bash
# Starts Debian's smbd on loopback for runs and tests: a private smb.conf under target/samba, one guest share
# "media" (folder target/samba/media), SMB1 allowed (jcifs 1.3.17 speaks only SMB1), no nmbd.
# usage: build/samba.sh [port]   (default 4450; the app reaches it as smb://127.0.0.1:<port>/media/)
# Does nothing when the smbd it started last is still running; exits non-zero when smbd does not come up.
set -euo pipefail
port=${1:-4450}
d=$(cd "$(dirname "$0")/.." && pwd)/target/samba
mkdir -p "$d/media" "$d/run" "$d/private"
chmod 755 "$d/media"
if [ -f "$d/run/smbd.pid" ] && kill -0 "$(cat "$d/run/smbd.pid")" 2>/dev/null; then exit 0; fi
cat > "$d/smb.conf" <<EOF
[global]
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $port
  disable netbios = yes
  server role = standalone server
  server min protocol = NT1
  map to guest = bad user
  restrict anonymous = 0
  load printers = no
  lock directory = $d/run
  state directory = $d/run
  cache directory = $d/run
  pid directory = $d/run
  ncalrpc dir = $d/run/ncalrpc
  private dir = $d/private
  log file = $d/smbd.log
[media]
  path = $d/media
  guest ok = yes
  read only = yes
  force user = root
EOF
if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "127.0.0.1:$port is taken by another server" >&2; exit 1; fi
rm -f "$d/run/smbd.pid"
/usr/sbin/smbd -D -s "$d/smb.conf"
for i in $(seq 50); do
  if [ -f "$d/run/smbd.pid" ] && kill -0 "$(cat "$d/run/smbd.pid")" 2>/dev/null && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "smbd did not start on 127.0.0.1:$port; see $d/smbd.log" >&2
exit 1
