// Stand-in for the Sedona library's DaspSession: one authenticated session over a DaspSocket.
package sedona.dasp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import sedona.Buf;

public class DaspSession {
  public interface Listener {
    void daspSessionClosed(DaspSession session);
  }

  public final int id;
  public Listener listener;
  final DaspSocket socket;
  final InetAddress addr;
  final int port;
  volatile int remoteId = -1;
  private volatile String closeCause;
  final BlockingQueue<DaspMessage> inbox = new LinkedBlockingQueue<>();
  final BlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
  private int sendSeq;
  // the sequence number of the next payload to deliver; only the socket's reader uses it
  int recvSeq;
  final CountDownLatch answered = new CountDownLatch(1);

  DaspSession(DaspSocket socket, int id, InetAddress addr, int port) {
    this.socket = socket;
    this.id = id;
    this.addr = addr;
    this.port = port;
  }

  public int remoteId() { return remoteId; }

  public int idealMax() { return DaspSocket.IDEAL_MAX; }

  public boolean isClosed() { return closeCause != null; }

  public String closeCause() { return closeCause; }

  /** Sends one payload, again each 200 ms until the peer acknowledges it; after 20 tries the session closes. */
  public void send(byte[] buf, int off, int len) throws IOException {
    if (len > idealMax()) throw new IOException("message of " + len + " bytes exceeds " + idealMax());
    synchronized (acks) {
      Buf b = new Buf();
      b.u2(sendSeq);
      b.write(Arrays.copyOfRange(buf, off, off + len));
      try {
        // Only one payload is in flight at a time here, and the next waits for its
        // acknowledgement; the library's DASP lets several datagrams go out within the peer's
        // receive window before acknowledgements return.
        for (int tries = 0; tries < 20 && !isClosed(); tries++) {
          socket.send(this, 'D', b);
          for (Integer ack; (ack = acks.poll(200, TimeUnit.MILLISECONDS)) != null; ) {
            if (ack != sendSeq) continue;
            sendSeq = (sendSeq + 1) & 0xFFFF;
            return;
          }
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      closed("no acknowledgement from the peer", true);
      throw new IOException("session closed: " + closeCause);
    }
  }

  /** The next payload, or null when none comes within timeout milliseconds. */
  public DaspMessage receive(long timeout) throws InterruptedException {
    return inbox.poll(timeout, TimeUnit.MILLISECONDS);
  }

  public void close() { closed("closed", true); }

  void closed(String cause, boolean tellRemote) {
    synchronized (this) {
      if (isClosed()) return;
      closeCause = cause;
    }
    socket.sessions.remove(id);
    if (tellRemote) {
      Buf b = new Buf();
      b.str(cause);
      socket.sendQuietly(this, 'C', b);
    }
    answered.countDown();
    if (listener != null) listener.daspSessionClosed(this);
  }
}
