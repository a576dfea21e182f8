#!/usr/bin/env python3
"""Stand-in for a Shoutcast server: a small stream server for trying the app on this machine.

It serves a live stream at /stream (the bytes of an audio file, over and over, paced at the bitrate)
and the stats page /7.html that Shoutcast servers give:
CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
The stats come from its own state: the listeners connected now, the most there were at once, the
distinct addresses among those connected now, and its settings for the maximum, the bitrate and
the song title.

    python3 stubs/shoutcast/server.py [--port 8766] [--max-listeners 32] [--bitrate 64]
        [--title "Song title"] [--source stubs/podcast/remote.wav]
"""
import argparse
import collections
import html
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Station:
    def __init__(self, max_listeners, bitrate, title, source):
        self.max_listeners = max_listeners
        self.bitrate = bitrate
        self.title = title
        self.audio = open(source, 'rb').read() if source and os.path.exists(source) else b''
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.addresses = collections.Counter()

    def join(self, address):
        with self.lock:
            if self.current >= self.max_listeners or not self.audio:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses[address] += 1
            return True

    def leave(self, address):
        with self.lock:
            self.current -= 1
            self.addresses[address] -= 1
            if self.addresses[address] == 0:
                del self.addresses[address]

    def stats(self):
        with self.lock:
            status = 1 if self.audio else 0
            return '%d,%d,%d,%d,%d,%d,%s' % (self.current, status, self.peak, self.max_listeners,
                                             len(self.addresses), self.bitrate, self.title)


def handler(station):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path == '/7.html':
                body = ('<html><body>%s</body></html>' % html.escape(station.stats(), quote=False)).encode()
                self.send_response(200)
                self.send_header('Content-Type', 'text/html')
                self.send_header('Content-Length', str(len(body)))
                self.end_headers()
                self.wfile.write(body)
            elif self.path.split('?')[0] == '/stream':
                self.stream()
            else:
                self.send_error(404)

        def stream(self):
            if not station.join(self.client_address[0]):
                self.send_error(503, 'Server full or no source')
                return
            try:
                self.send_response(200)
                self.send_header('Content-Type', 'audio/wav')
                self.send_header('icy-name', 'Talrimex test radio')
                self.send_header('icy-br', str(station.bitrate))
                self.end_headers()
                chunk = max(1, station.bitrate * 1000 // 8 // 4)  # a quarter second at the bitrate
                position = 0
                while True:
                    part = station.audio[position:position + chunk]
                    position = (position + chunk) % len(station.audio)
                    self.wfile.write(part)
                    self.wfile.flush()
                    time.sleep(0.25)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                station.leave(self.client_address[0])

        def log_message(self, format, *args):
            pass

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description='Stand-in Shoutcast server')
    parser.add_argument('--port', type=int, default=8766)
    parser.add_argument('--max-listeners', type=int, default=32)
    parser.add_argument('--bitrate', type=int, default=64)
    parser.add_argument('--title', default='Talrimex test tone')
    parser.add_argument('--source', default=os.path.join(here, '..', 'podcast', 'remote.wav'))
    args = parser.parse_args()
    station = Station(args.max_listeners, args.bitrate, args.title, args.source)
    ThreadingHTTPServer(('localhost', args.port), handler(station)).serve_forever()


if __name__ == '__main__':
    main()
