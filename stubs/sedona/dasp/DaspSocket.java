// Stand-in for the Sedona library's DASP transport: sessions that carry Sox message payloads as
// UDP datagrams between ports of this machine, one datagram a message, each sent again until
// the peer acknowledges it (a repeat is acknowledged and dropped).
// A datagram is: kind u1, the receiver's session id u2, then by kind
//   'H' hello:   the sender's session id u2, Base64 of SHA-256 of "user:password" as a str
//   'W' welcome: the sender's session id u2
//   'C' closed or refused: the cause as a str
//   'D' data:    its sequence number u2, then the payload
//   'A' ack:     the sequence number of the data received
package sedona.dasp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import sedona.Buf;

public class DaspSocket {
  public static final int IDEAL_MAX = 512;

  final Map<Integer, DaspSession> sessions = new ConcurrentHashMap<>();
  private final DatagramSocket udp;
  private final AtomicInteger nextId = new AtomicInteger(1);
  private final BlockingQueue<DaspSession> accepted = new LinkedBlockingQueue<>();
  private volatile String acceptDigest;

  /** Binds UDP port (any free one when negative); the stand-in takes no options from flags. */
  public static DaspSocket open(int port, InetAddress bindAddr, int flags) throws IOException {
    return new DaspSocket(new DatagramSocket(Math.max(port, 0), bindAddr));
  }

  private DaspSocket(DatagramSocket udp) {
    this.udp = udp;
    Thread reader = new Thread(this::readLoop, "dasp-" + udp.getLocalPort());
    reader.setDaemon(true);
    reader.start();
  }

  public DaspSession connect(InetAddress addr, int port, String user, String password, Hashtable<?, ?> options)
      throws IOException, InterruptedException {
    DaspSession s = newSession(addr, port);
    Buf hello = header('H', 0);
    hello.u2(s.id);
    // The hello carries the credential digest directly and the device answers with a welcome or a
    // close; the library's DASP handshake instead has the device send a challenge with a nonce,
    // which the client answers in an authenticate message before any welcome.
    hello.str(digest(user, password));
    udp.send(new DatagramPacket(hello.bytes, hello.size, addr, port));
    if (!s.answered.await(5, TimeUnit.SECONDS)) s.closed("no answer from " + addr + ":" + port, false);
    if (s.isClosed()) throw new IOException("DASP connect refused: " + s.closeCause());
    return s;
  }

  /** Device side: from now on, accept sessions that give this user and password. */
  public void listen(String user, String password) { acceptDigest = digest(user, password); }

  /** Device side: waits for the next accepted session. */
  public DaspSession accept() throws InterruptedException { return accepted.take(); }

  public void close() { udp.close(); }

  private DaspSession newSession(InetAddress addr, int port) {
    DaspSession s = new DaspSession(this, nextId.getAndIncrement() & 0xFFFF, addr, port);
    sessions.put(s.id, s);
    return s;
  }

  private static String digest(String user, String password) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest((user + ":" + password).getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(d);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Buf header(char kind, int receiverId) {
    Buf b = new Buf();
    b.u1(kind);
    b.u2(receiverId);
    return b;
  }

  void send(DaspSession s, char kind, Buf body) throws IOException {
    Buf b = header(kind, s.remoteId);
    b.write(Arrays.copyOf(body.bytes, body.size));
    udp.send(new DatagramPacket(b.bytes, b.size, s.addr, s.port));
  }

  void sendQuietly(DaspSession s, char kind, Buf b) {
    try {
      send(s, kind, b);
    } catch (IOException e) {
      // the peer is gone or the socket closed: nothing to tell
    }
  }

  private void readLoop() {
    byte[] buf = new byte[65536];
    while (!udp.isClosed()) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try {
        udp.receive(p);
        handle(new Buf(Arrays.copyOf(p.getData(), p.getLength())), p.getAddress(), p.getPort());
      } catch (IOException | RuntimeException e) {
        // a closed socket ends the loop; a malformed datagram is dropped
      }
    }
  }

  private void handle(Buf b, InetAddress addr, int port) {
    int kind = b.u1();
    DaspSession s = sessions.get(b.u2());
    if (kind == 'H') {
      s = newSession(addr, port);
      s.remoteId = b.u2();
      if (acceptDigest == null || !acceptDigest.equals(b.str())) {
        s.closed("bad user or password", true);
        return;
      }
      Buf welcome = new Buf();
      welcome.u2(s.id);
      sendQuietly(s, 'W', welcome);
      accepted.add(s);
    } else if (s == null) {
      return;
    } else if (kind == 'W') {
      s.remoteId = b.u2();
      s.answered.countDown();
    } else if (kind == 'D') {
      int seq = b.u2();
      Buf ack = new Buf();
      ack.u2(seq);
      sendQuietly(s, 'A', ack);
      if (seq != s.recvSeq) return;
      s.recvSeq = (seq + 1) & 0xFFFF;
      s.inbox.add(new DaspMessage(Arrays.copyOfRange(b.bytes, b.pos, b.size)));
    } else if (kind == 'A') {
      s.acks.add(b.u2());
    } else if (kind == 'C') {
      s.closed(b.str(), false);
    }
  }
}
