// Stand-in for the Sedona library's DaspSession: one authenticated session over a DaspSocket.
package sedona.dasp;

import java.io.IOException;
import java.net.InetAddress;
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

  public void send(byte[] buf, int off, int len) throws IOException {
    if (isClosed()) throw new IOException("session closed: " + closeCause);
    if (len > idealMax()) throw new IOException("message of " + len + " bytes exceeds " + idealMax());
    socket.send(this, 'D', buf, off, len);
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
