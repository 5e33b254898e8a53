#!/usr/bin/env python3
"""Stand-in for the servers the app talks to: podcast feeds, remote audio files, a live stream
and its status page. It runs on this machine only, for the program's runs and its tests.

    python3 stubs/server.py [PORT]        (port 8765 by default)

Each part registers the paths it serves with @route.
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROUTES = {}


def route(prefix):
    """Serves the paths that start with prefix; the longest matching prefix wins."""
    def add(handler):
        ROUTES[prefix] = handler
        return handler
    return add


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        for prefix in sorted(ROUTES, key=len, reverse=True):
            if self.path.startswith(prefix):
                return ROUTES[prefix](self)
        self.send_error(404)

    def reply(self, content_type, body, status=200):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


# Ringtone: a short generated tone, served as a remote audio file.
import io
import math
import wave


@route("/ringtone/tone.wav")
def ringtone_tone(handler):
    data = io.BytesIO()
    with wave.open(data, "wb") as tone:
        tone.setnchannels(1)
        tone.setsampwidth(1)
        tone.setframerate(8000)
        tone.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * 440 * i / 8000)) for i in range(1600)))
    handler.reply("audio/x-wav", data.getvalue())


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("localhost", port), Handler)
    server.daemon_threads = True
    print("stub server on http://localhost:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
