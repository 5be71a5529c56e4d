# STAND-IN, not part of the app: the shared parts of the native helper stand-ins libawg.so,
# libspeeder.so and libgate.so (design/vpn.md section B). Round trips are real UDP or TCP
# exchanges with the site stand-in's echo ports; an address that is not a 127.x.x.x literal is
# never sent to (treated as silent), so no packet leaves this machine. Control sockets are Unix
# domain stream sockets, one request per connection; every request and its reply are appended to
# "<socket>.log" beside the socket, so tests can read what a helper was told. The share proxy
# listens on 127.0.0.1 only and proxies nothing: it tells which peers are connected.
import hashlib
import json
import os
import socket
import struct
import sys
import tempfile
import threading
import time

_lock = threading.Lock()


def say(line):
    """One output line, flushed at once (the app reads it through a pipe)."""
    sys.stdout.write(line + "\n")
    sys.stdout.flush()


def arg(argv, name, joined=None):
    """The value after option name (or joined to it, as "-l127.0.0.1:1"); None when absent."""
    for i, a in enumerate(argv):
        if a == name and i + 1 < len(argv):
            return argv[i + 1]
        if joined and a.startswith(joined) and len(a) > len(joined):
            return a[len(joined):]
    return None


def loopback(hostport):
    """("127.x.x.x", port) for a loopback literal host:port; None for anything else."""
    try:
        host, port = hostport.strip().rsplit(":", 1)
        parts = [int(p) for p in host.split(".")]
        if len(parts) == 4 and parts[0] == 127 and all(0 <= p < 256 for p in parts) and 0 < int(port) < 65536:
            return host, int(port)
    except (ValueError, AttributeError):
        pass
    return None


class _Wire:
    """The process's one UDP socket for its round trips, as an engine has one port: each datagram
    carries a token, and the receiver notes when each token came back."""

    def __init__(self):
        self.s = udp()
        self.n, self.back, self.cv = 0, {}, threading.Condition()
        threading.Thread(target=self._recv, daemon=True).start()

    def _recv(self):
        while True:
            try:
                data = self.s.recv(2048)
            except OSError:
                continue
            if len(data) == 12:
                with self.cv:
                    self.back[struct.unpack("!Iq", data)[0]] = time.monotonic()
                    self.cv.notify_all()

    def send(self, dest):
        """Sends one token to dest (nothing when dest is None): (token, time sent)."""
        with self.cv:
            self.n += 1
            tok = self.n
        t = time.monotonic()
        if dest is not None:
            try:
                self.s.sendto(struct.pack("!Iq", tok, int(time.time() * 1000)), dest)
            except OSError:
                pass
        return tok, t

    def wait(self, toks, until):
        """Waits until every token came back or until passes; {token: seconds} of those back."""
        with self.cv:
            while any(t not in self.back for t, _ in toks) and time.monotonic() < until:
                self.cv.wait(until - time.monotonic())
            return {t: self.back.pop(t) - at for t, at in toks if t in self.back}


_wire = []


def wire():
    with _lock:
        if not _wire:
            _wire.append(_Wire())
        return _wire[0]


def udp():
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind(("127.0.0.1", 0))
    return s


def ping(dest, timeout):
    """One real UDP round trip to dest: its time in ms, or None without an answer."""
    sent = wire().send(dest)
    took = wire().wait([sent], sent[1] + timeout).get(sent[0])
    return None if took is None else took * 1000.0


def trace(dest, window_ms, every_ms, speed=10):
    """Pings scheduled every every_ms over window_ms, as [[at, rtt ms or -1], ...]. Each ping is a
    real round trip; the schedule is played speed times faster than its labels say."""
    start, sent = time.monotonic(), []
    for k in range(window_ms // every_ms):
        time.sleep(max(0.0, start + k * every_ms / 1000.0 / speed - time.monotonic()))
        sent.append(wire().send(dest))
    back = wire().wait(sent, time.monotonic() + 1.0)
    return [[k * every_ms, int(-(-back[t] * 1000 // 1)) if t in back else -1]
            for k, (t, _) in enumerate(sent)]


class Relay:
    """A UDP port on 127.0.0.1 whose datagrams go on to dest(), from one outgoing socket per
    sender (the first bound to out), with the answers coming back to that sender; counts bytes and
    keeps the bursts of game-shaped traffic it carried: datagrams of at most SMALL bytes with gaps
    under GAP s (the large datagrams of a bulk flow make no burst). copy, when given, is called
    with each datagram sent on."""
    GAP, SMALL = 3.0, 512

    def __init__(self, listen, dest, out=("127.0.0.1", 0), copy=None):
        self.inp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.inp.bind(listen)
        self.spare = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.spare.bind(out)
        self.dest, self.outs, self.copy = dest, {}, copy
        self.rx = self.tx = 0
        self.first = self.burst = self.last = 0.0
        self.bursts = []  # finished bursts: (start, end, packets)
        self.packets = 0
        self.port = self.inp.getsockname()[1]
        threading.Thread(target=self._up, daemon=True).start()

    def _up(self):
        while True:
            data, peer = self.inp.recvfrom(65535)
            now = time.time()
            with _lock:
                if self.packets and now - self.last >= self.GAP:
                    self.bursts.append((self.burst, self.last, self.packets))
                    self.packets = 0
                if len(data) <= self.SMALL:
                    if not self.packets:
                        self.burst = now
                    self.first = self.first or now
                    self.last, self.packets = now, self.packets + 1
            out = self.outs.get(peer)
            if out is None:
                out, self.spare = self.spare or udp(), None
                self.outs[peer] = out
                threading.Thread(target=self._down, args=(out, peer), daemon=True).start()
            d = self.dest()
            if d is not None:
                try:
                    out.sendto(data, d)
                    self.tx += len(data)
                except OSError:
                    pass
            if self.copy:
                self.copy(data)

    def _down(self, out, peer):
        while True:
            try:
                data = out.recv(65535)
            except OSError:
                continue
            self.rx += len(data)
            self.inp.sendto(data, peer)

    def matches(self):
        """(in a burst now, finished bursts not handed out before)."""
        with _lock:
            if self.packets and time.time() - self.last >= self.GAP:
                self.bursts.append((self.burst, self.last, self.packets))
                self.packets = 0
            done, self.bursts = self.bursts, []
            return self.packets > 0, done


class Proxy:
    """The share proxy's TCP port on 127.0.0.1 (no proxying): each peer that connects is a device,
    named by its address, of the kind its request's User-Agent names, while its connection is open."""
    KINDS = (("playstation", "playstation"), ("xbox", "xbox"), ("nintendo", "switch"), ("iphone", "iphone"),
             ("ipad", "iphone"), ("android", "android"), ("windows", "pc"))

    def __init__(self, port):
        self.srv = socket.create_server(("127.0.0.1", port))
        self.open = {}  # peer (ip, port) -> kind
        threading.Thread(target=self._accept, daemon=True).start()

    def _accept(self):
        while True:
            conn, peer = self.srv.accept()
            threading.Thread(target=self._peer, args=(conn, peer), daemon=True).start()

    def _peer(self, conn, peer):
        with conn:
            try:
                head = conn.recv(4096).decode("latin-1").lower().split("\r\n")
                agent = next((l[11:] for l in head if l.startswith("user-agent:")), "")
                self.open[peer] = next((k for word, k in self.KINDS if word in agent), "")
                while conn.recv(4096):
                    pass
            except OSError:
                pass
            self.open.pop(peer, None)


def share_status(proxy):
    """The status line of a share proxy (None: not started): {"on":..,"devices":[{"id","kind"}]}."""
    devices = {}
    for (ip, _), kind in list(proxy.open.items() if proxy else []):
        devices.setdefault(ip, kind)
    return jsonline({"on": proxy is not None, "devices": [{"id": i, "kind": k} for i, k in devices.items()]})


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def exit_on_eof():
    """Ends the process when stdin closes (the app's Proc.stop closes it first)."""
    def watch():
        while sys.stdin.buffer.read(4096):
            pass
        os._exit(0)
    threading.Thread(target=watch, daemon=True).start()


def short(path):
    """A path to the same socket file that fits a Unix socket address (107 bytes): Robolectric's
    files folders can be longer, so a symlink in the temp folder leads to the folder."""
    if len(path.encode()) < 100:
        return path
    folder, name = os.path.split(path)
    link = os.path.join(tempfile.gettempdir(), "evz-" + hashlib.sha1(folder.encode()).hexdigest()[:16])
    try:
        os.symlink(folder, link)
    except FileExistsError:
        pass
    return os.path.join(link, name)


def serve(path, handle, ready="READY"):
    """Binds the control socket at path, prints the ready line, and answers each connection on its own
    thread: handle(first_line, Rest) returns the reply text (None: exit)."""
    try:
        os.unlink(path)
    except OSError:
        pass
    srv = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    srv.bind(short(path))
    srv.listen(16)
    if ready:
        say(ready)

    def one(conn):
        with conn:
            f = conn.makefile("rb")
            first = f.readline().decode("utf-8", "replace")
            rest = Rest(f)
            reply = handle(first.rstrip("\n"), rest)
            log = open(path + ".log", "a", encoding="utf-8")
            with log:
                log.write(first if first.endswith("\n") else first + "\n")
                for line in rest.seen:
                    log.write(line)
                for line in ("" if reply is None else reply).splitlines():
                    log.write("< " + line + "\n")
            if reply is None:
                os._exit(0)
            try:
                conn.sendall(reply.encode("utf-8"))
            except OSError:
                pass

    while True:
        conn, _ = srv.accept()
        threading.Thread(target=one, args=(conn,), daemon=True).start()


class Rest:
    """What follows a request's first line, read as the request's framing needs; keeps what it
    read for the log."""

    def __init__(self, f):
        self.f, self.seen = f, []

    def block(self):
        """Lines up to a blank line (UAPI)."""
        out = []
        while True:
            line = self.f.readline().decode("utf-8", "replace")
            self.seen.append(line)
            if not line.strip():
                return out
            out.append(line.rstrip("\n"))

    def all(self):
        """Everything up to EOF (the client half-closes)."""
        text = self.f.read().decode("utf-8", "replace")
        self.seen.append(text if text.endswith("\n") else text + "\n")
        return text


def jsonline(obj):
    return json.dumps(obj, separators=(",", ":"))
