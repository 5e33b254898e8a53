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


# --- Live stream and its status page (track info) ---
# /stream sends an endless MP3 body, silent frames at STREAM_BITRATE, for as long as a listener
# stays connected. /7.html is the SHOUTcast-style status line, computed from the listeners
# connected now: current listeners, stream status, peak, max, unique listeners, bitrate, title.
import threading
import time

STREAM_BITRATE = 128  # kbit/s
STREAM_MAX_LISTENERS = 32
STREAM_TITLE = "Quiet Hour"
_stream_lock = threading.Lock()
_stream_listeners = {}  # (host, port) of each connected listener -> host
_stream_peak = 0
# One MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz, stereo, no padding): header, then silence.
_STREAM_FRAME = bytes([0xFF, 0xFB, 0x90, 0x00]) + bytes(144 * STREAM_BITRATE * 1000 // 44100 - 4)
_STREAM_FRAME_SECONDS = 1152 / 44100


@route("/stream")
def stream(handler):
    global _stream_peak
    listener = handler.client_address
    with _stream_lock:
        _stream_listeners[listener] = listener[0]
        _stream_peak = max(_stream_peak, len(_stream_listeners))
    try:
        handler.send_response(200)
        handler.send_header("Content-Type", "audio/mpeg")
        handler.send_header("icy-br", str(STREAM_BITRATE))
        handler.send_header("icy-name", STREAM_TITLE)
        handler.end_headers()
        while True:
            handler.wfile.write(_STREAM_FRAME)
            handler.wfile.flush()
            time.sleep(_STREAM_FRAME_SECONDS)
    except OSError:
        pass  # the listener has left
    finally:
        with _stream_lock:
            del _stream_listeners[listener]


@route("/7.html")
def stream_status(handler):
    with _stream_lock:
        current = len(_stream_listeners)
        unique = len(set(_stream_listeners.values()))
        peak = _stream_peak
    line = "%d,1,%d,%d,%d,%d,%s" % (current, peak, STREAM_MAX_LISTENERS, unique, STREAM_BITRATE, STREAM_TITLE)
    handler.reply("text/html", ("<html><body>%s</body></html>" % line).encode())


# Audio cache: files that FileDownloader downloads. /cache/audio/NAME answers audio/mpeg bytes
# made from NAME, /cache/slow/NAME the same bytes slowly (so a download can be cancelled), and
# /cache/page an HTML page (a type the downloader refuses).
def cache_bytes(name, size=32768):
    import hashlib
    seed = hashlib.sha256(name.encode()).digest()
    return (seed * (size // len(seed) + 1))[:size]


@route("/cache/audio/")
def cache_audio(handler):
    handler.reply("audio/mpeg", cache_bytes(handler.path[len("/cache/audio/"):]))


@route("/cache/slow/")
def cache_slow(handler):
    import time
    body = cache_bytes(handler.path[len("/cache/slow/"):])
    handler.send_response(200)
    handler.send_header("Content-Type", "audio/mpeg")
    handler.send_header("Content-Length", str(len(body)))
    handler.end_headers()
    try:
        for i in range(0, len(body), 512):
            handler.wfile.write(body[i:i + 512])
            handler.wfile.flush()
            time.sleep(0.1)
    except (BrokenPipeError, ConnectionResetError):
        pass


@route("/cache/page")
def cache_page(handler):
    handler.reply("text/html; charset=utf-8", b"<html><body>Not an audio file</body></html>")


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
