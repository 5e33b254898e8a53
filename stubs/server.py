#!/usr/bin/env python3
"""Stand-in for the servers the app talks to: podcast feeds, remote audio files, a live stream
and its status page. It runs on this machine only, for the program's runs and its tests.

    python3 stubs/server.py [PORT]        (port 8765 by default)

Each part registers the paths it serves with @route.
"""
import io
import math
import struct
import sys
import time
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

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


# Podcast feeds and the audio files they list. A feed's episodes are files this server serves at
# /audio/NAME.wav, each a short tone made on request. A feed name not listed here answers 404
# (the app's error case, e.g. /feeds/gone.xml); ?delay=SECONDS spreads a feed's body over that long.
BASE = "http://localhost:%d/"
AUDIO = {"bell": 880, "drum": 110, "talks-1": 262, "talks-2": 294, "nature-1": 349,
         "nature-2": 370, "lessons-1": 415, "lessons-2": 466}
FEEDS = {
    "talks": ("Talks", "Short spoken pieces", "Talks Team", "Mon, 02 Mar 2026 08:00:00 +0000",
              [("talks-1", "First Talk", "The first talk", "Mon, 02 Mar 2026 08:00:00 +0000"),
               ("talks-2", "Second Talk", "The second talk", "Mon, 09 Mar 2026 08:00:00 +0000")]),
    "nature": ("Nature Sounds", "Sounds from outdoors", "Field Recordists", "Sun, 01 Feb 2026 10:00:00 +0000",
               [("nature-1", "River", "Water over stones", "Sun, 01 Feb 2026 10:00:00 +0000"),
                ("nature-2", "Forest", "Wind in the trees", "Sun, 08 Feb 2026 10:00:00 +0000")]),
    "lessons": ("Lessons", "Lessons in small parts", "Teaching Staff", "Thu, 15 Jan 2026 12:00:00 +0000",
                [("lessons-1", "Lesson One", "Where to begin", "Thu, 15 Jan 2026 12:00:00 +0000"),
                 ("lessons-2", "Lesson Two", "The next step", "Thu, 22 Jan 2026 12:00:00 +0000")]),
}


def tone(frequency, seconds=0.5, rate=8000):
    """A mono 8-bit WAV file of a sine tone."""
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * frequency * i / rate))
                            for i in range(int(seconds * rate))))
    return out.getvalue()


def png(rgb):
    """A 1x1 PNG image of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\x00" + bytes(rgb))) + chunk(b"IEND", b""))


def name_of(handler, prefix, suffix):
    name = urlsplit(handler.path).path[len(prefix):]
    return name[:-len(suffix)] if name.endswith(suffix) else None


@route("/audio/")
def audio(handler):
    name = name_of(handler, "/audio/", ".wav")
    if name not in AUDIO:
        return handler.send_error(404)
    handler.reply("audio/wav", tone(AUDIO[name]))


@route("/images/")
def image(handler):
    name = name_of(handler, "/images/", ".png")
    if name not in FEEDS:
        return handler.send_error(404)
    handler.reply("image/png", png([len(name) * 20 % 256, 120, 200]))


@route("/feeds/")
def feed(handler):
    name = name_of(handler, "/feeds/", ".xml")
    if name not in FEEDS:
        return handler.send_error(404)
    base = BASE % handler.server.server_address[1]
    title, description, author, date, episodes = FEEDS[name]
    items = "".join(
        "<item><title>%s</title><description>%s</description><pubDate>%s</pubDate>"
        '<enclosure url="%saudio/%s.wav" length="%d" type="audio/wav"/></item>'
        % (t, d, when, base, file, len(tone(AUDIO[file]))) for file, t, d, when in episodes)
    body = ('<?xml version="1.0" encoding="UTF-8"?>'
            '<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>'
            "<title>%s</title><description>%s</description><itunes:author>%s</itunes:author>"
            "<pubDate>%s</pubDate><image><url>%simages/%s.png</url></image>%s</channel></rss>"
            % (title, description, author, date, base, name, items)).encode("utf-8")
    delay = float(parse_qs(urlsplit(handler.path).query).get("delay", ["0"])[0])
    handler.send_response(200)
    handler.send_header("Content-Type", "application/rss+xml")
    handler.send_header("Content-Length", str(len(body)))
    handler.end_headers()
    try:
        for i in range(0, len(body), 100):
            handler.wfile.write(body[i:i + 100])
            handler.wfile.flush()
            time.sleep(delay * 100 / len(body))
    except (BrokenPipeError, ConnectionResetError):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("localhost", port), Handler)
    server.daemon_threads = True
    print("stub server on http://localhost:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
