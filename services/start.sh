#!/bin/bash
# Starts what the app talks to, on this machine: PostgreSQL with PostGIS, parse-server with sample
# VideoWallpapers rows, and stubs/wallpapers.example served over HTTPS on port 443 with a
# self-signed certificate. Run again, it restarts parse-server and the web host on a fresh database.
set -e
cd "$(dirname "$0")"
run=../.run
mkdir -p $run
[ -d node_modules ] || npm ci --no-audit --no-fund
pkill -f '^http-server|bin/parse-server' && sleep 1 || true

wait_for() { for i in $(seq 60); do "$@" >/dev/null 2>&1 && return; sleep 1; done; echo "no answer: $*" >&2; exit 1; }

pg_ctlcluster 15 main start >/dev/null 2>&1 || true
wait_for pg_isready -h localhost
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'parse') THEN
    CREATE ROLE parse LOGIN SUPERUSER PASSWORD 'parse';
  END IF;
END $$;
DROP DATABASE IF EXISTS parse WITH (FORCE);
CREATE DATABASE parse OWNER parse;
SQL

app=fightingrobot master=fightingrobot-master-key
node_modules/.bin/parse-server --appId $app --clientKey fightingrobot-client-key --masterKey $master \
  --databaseURI postgres://parse:parse@localhost:5432/parse --port 1337 --mountPath /parse > $run/parse.log 2>&1 &
wait_for curl -sf http://localhost:1337/parse/health

# Sample rows, one at a time so that createdAt follows this order; row 3 is not visible.
row() {
  curl -sf -X POST http://localhost:1337/parse/classes/VideoWallpapers -H "X-Parse-Application-Id: $app" \
    -H "X-Parse-Master-Key: $master" -H "Content-Type: application/json" -d "{\"wallpaper_id\": $1, \"category\": \"$2\",
    \"preview_url\": \"https://wallpapers.example/static/previews/robot1.png\", \"video_url\": \"$3\", \"is_visible\": $4}" >/dev/null
}
row 1 robots http://wallpapers.example/static/videos/robot1.mp4 true
row 2 mechs https://wallpapers.example/static/videos/robot1.mp4 true
row 3 robots http://wallpapers.example/static/videos/robot1.mp4 false
row 4 robots https://wallpapers.example/static/videos/robot1.mp4 true
row 5 mechs http://wallpapers.example/static/videos/robot1.mp4 true

if [ ! -f $run/truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=wallpapers.example \
    -addext subjectAltName=DNS:wallpapers.example -keyout $run/key.pem -out $run/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias wallpapers.example -file $run/cert.pem -keystore $run/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
node_modules/.bin/http-server ../stubs/wallpapers.example -S -C $run/cert.pem -K $run/key.pem -p 443 -s -c-1 > $run/web.log 2>&1 &
wait_for curl -sf --cacert $run/cert.pem --resolve wallpapers.example:443:127.0.0.1 https://wallpapers.example/static/sfondi.json
echo "services: parse-server on http://localhost:1337/parse, wallpapers.example on https port 443"
