#!/usr/bin/env python3
"""Stand-in of the Russian-checkers game server, not the real one: only the mobile API that the app calls."""
import html, json, os, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "players.json")
tokens = {}  # token -> username
last_seen = {}  # username -> time of the last login or status poll


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind="application/json"):
        data = (body if kind == "text/html" else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):  # /api/mobile/login
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        player = next((p for p in load()["players"] if p["username"] == req.get("username")), None)
        if self.path != "/api/mobile/login" or player is None or player["pin"] != str(req.get("pin")):
            return self.reply(401, {"ok": False, "error": "Неверное имя или PIN"})
        token = secrets.token_hex(16)
        tokens[token] = player["username"]
        last_seen[player["username"]] = time.time()
        self.reply(200, {"ok": True, "token": token})

    def do_GET(self):
        name = tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if self.path != "/api/mobile/status":
            return self.reply(200, "<p>Русские шашки: %s</p>" % html.escape(name or "гость"), "text/html")
        if name is None:
            return self.reply(401, {"ok": False, "error": "Нужен вход"})
        now = last_seen[name] = time.time()
        data = load()
        elo = {p["username"]: p["elo"] for p in data["players"]}
        self.reply(200, {
            "ok": True,
            "players": [{"username": p["username"], "isOnline": now - last_seen.get(p["username"], 0) < 15,
                         "isPlaying": p["playing"]} for p in data["players"]],
            "incomingChallenges": [{"challengeId": c["id"], "fromUsername": c["from"], "fromElo": elo.get(c["from"])}
                                   for c in data["challenges"] if c["to"] == name],
        })


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("Stand-in game server on http://127.0.0.1:%d" % port)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
