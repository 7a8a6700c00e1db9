#!/usr/bin/env bash
# Starts the XMPP server (prosody) for the tests and the start, with an account for every user and shop of the
# backend stand-in's data file (stubs/server/data.json).
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
cfg="$here/prosody.cfg.lua"
mkdir -p /tmp/carbox-xmpp/data
# the system's own prosody, if its package started one, would hold the port
/etc/init.d/prosody stop >/dev/null 2>&1 || true
python3 - "$here/../server/data.json" <<'PY' | while read -r user pwd; do prosodyctl --config "$cfg" register "$user" xmpp.carbox.example "$pwd"; done
import json, sys
d = json.load(open(sys.argv[1]))
for a in d["accounts"]:
	print(a["push"], a["pwd"])
for s in d["shops"]:
	print(s["sparkAccount"], s.get("sparkPwd", "123456"))
PY
prosodyctl --config "$cfg" status >/dev/null 2>&1 || prosodyctl --config "$cfg" start
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start" >&2; exit 1
