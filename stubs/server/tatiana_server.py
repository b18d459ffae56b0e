#!/usr/bin/env python3
"""Stand-in server for the app's sample remote tracks (not the real stream host).

Serves the files in files/ under /files/, a live stream at /stream (a WAV tone sent for as long
as a client listens), and that stream's SHOUTcast stats page /7.html, computed from its own
state: current listeners are the clients connected to /stream now, unique ones the distinct
client addresses seen, peak the most at once.

The port is a setting: --port, else TATIANA_SERVER_PORT, else 8642, the port the sample
arrays name.
"""
import argparse
import math
import mimetypes
import os
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
MAX_LISTENERS = 32
BITRATE = 64
RATE = 8000
SONGS = ["Morning tone", "Evening tone", "Night tone"]

mimetypes.add_type("audio/x-mpegurl", ".m3u")
mimetypes.add_type("audio/x-scpls", ".pls")
mimetypes.add_type("audio/wav", ".wav")


class Stream:
    def __init__(self):
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.addresses = set()
        self.started = time.time()

    def join(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)

    def leave(self):
        with self.lock:
            self.current -= 1

    def song(self):
        return SONGS[int((time.time() - self.started) // 60) % len(SONGS)]

    def stats(self):
        with self.lock:
            fields = [self.current, 1, self.peak, MAX_LISTENERS, len(self.addresses), BITRATE]
        return ",".join(str(field) for field in fields) + "," + self.song()


STREAM = Stream()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/7.html":
            self.send_body(("<html><body>%s</body></html>" % STREAM.stats()).encode(), "text/html")
        elif self.path == "/stream":
            self.stream()
        elif self.path.startswith("/files/"):
            path = os.path.join(FILES, os.path.basename(self.path))
            if not os.path.isfile(path):
                self.send_error(404)
                return
            with open(path, "rb") as f:
                self.send_body(f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
        else:
            self.send_error(404)

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", "Radio Tatiana")
        self.end_headers()
        STREAM.join(self.client_address[0])
        try:
            # A WAV header with the largest length: the tone goes on until the client leaves.
            self.wfile.write(b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt " +
                             struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8) +
                             b"data" + struct.pack("<I", 0xFFFFFFFF))
            second = bytes(int(128 + 60 * math.sin(2 * math.pi * 440 * i / RATE)) for i in range(RATE))
            while True:
                self.wfile.write(second)
                time.sleep(1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            STREAM.leave()


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("TATIANA_SERVER_PORT", "8642")))
    port = parser.parse_args().port
    print("Serving the sample tracks on http://localhost:%d/" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
