// Stand-in for a Sedona device (a device is not rebuilt): a small program that answers the Sox
// requests the proxy sends over the DASP stand-in, from a small schema of its own.
// Each reply carries its request's reply number in byte 1; messages it sends on its own carry 0xFF.
// Start: java -cp target/classes device.SoxDevice [--port 1876] [--user admin] [--password ""]
package device;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import sedona.dasp.DaspMessage;
import sedona.dasp.DaspSession;
import sedona.dasp.DaspSocket;
import sedona.sox.Msg;

public class SoxDevice {
  static final int OWN = 0xFF;
  static final String[] VALUE_TYPES = {"void", "bool", "byte", "short", "int", "long", "float", "double", "str"};
  // Kit name and version, then its types: "Type slot:valueType:kind ...", where kind is c for a
  // config property, r for a runtime property, or a for an action whose argument sets the slot
  // named after '>'.
  static final String[][] SCHEMA = {
    {"sys", "1.2.28", "App meta:int:c scanPeriod:int:c", "Folder meta:int:c"},
    {"control", "1.2.28", "ConstFloat meta:int:c out:float:c set:float:a>out",
        "ConstBool meta:int:c out:bool:c set:bool:a>out", "Add2 meta:int:c out:float:r in1:float:r in2:float:r"},
  };

  final DaspSocket socket;
  final long started = System.currentTimeMillis();
  final List<Object[]> pending = new ArrayList<>();

  public SoxDevice(int port, String user, String password) throws Exception {
    socket = DaspSocket.open(port, null, 0);
    socket.listen(user, password);
  }

  public static void main(String[] args) throws Exception {
    String[] opt = {"1876", "admin", ""};
    List<String> names = List.of("--port", "--user", "--password");
    for (int i = 0; i + 1 < args.length; i += 2) opt[names.indexOf(args[i])] = args[i + 1];
    SoxDevice device = new SoxDevice(Integer.parseInt(opt[0]), opt[1], opt[2]);
    System.out.println("device stand-in listening on UDP port " + opt[0]);
    device.run();
  }

  /** Serves each accepted session on a thread of its own, in this thread (run) or a daemon (start). */
  public void run() {
    try {
      while (true) {
        DaspSession s = socket.accept();
        Thread t = new Thread(() -> serve(s), "session-" + s.id);
        t.setDaemon(true);
        t.start();
      }
    } catch (InterruptedException e) {
      socket.close();
    }
  }

  public SoxDevice start() {
    Thread t = new Thread(this::run, "device");
    t.setDaemon(true);
    t.start();
    return this;
  }

  void serve(DaspSession s) {
    try {
      while (!s.isClosed()) {
        DaspMessage m = s.receive(1000);
        if (m == null) continue;
        List<Object[]> out;
        synchronized (this) {
          Msg res = answer(s, new Msg(m.payload()));
          if (res != null) pending.add(0, new Object[] {s, res});
          out = new ArrayList<>(pending);
          pending.clear();
        }
        for (Object[] o : out) {
          Msg msg = (Msg) o[1];
          ((DaspSession) o[0]).send(msg.bytes, 0, msg.size);
        }
      }
    } catch (Exception e) {
      s.close();
    }
  }

  /** The reply to req, or null for a message that gets none. */
  Msg answer(DaspSession s, Msg req) {
    char cmd = (char) req.u1();
    int replyNum = req.u1();
    Msg res = msg(Character.toUpperCase(cmd), replyNum);
    try {
      switch (cmd) {
        case 'v':
          res.u1(SCHEMA.length);
          for (String[] kit : SCHEMA) {
            res.str(kit[0]);
            res.i4(checksum(kit));
          }
          break;
        case 'y':
          res.str("stand-in-device");
          res.u1(0);
          for (String[] kit : SCHEMA) res.str(kit[1]);
          res.u1(1);
          res.str("uptimeMs");
          res.str(String.valueOf(System.currentTimeMillis() - started));
          break;
        default:
          throw new IllegalArgumentException("unknown command " + cmd);
      }
    } catch (RuntimeException e) {
      res = msg('!', replyNum);
      res.str(e.getMessage() != null ? e.getMessage() : e.toString());
    }
    return res;
  }

  static Msg msg(char cmd, int replyNum) {
    Msg m = new Msg();
    m.u1(cmd);
    m.u1(replyNum);
    return m;
  }

  /** A kit's checksum covers its type and slot definitions. */
  static int checksum(String[] kit) {
    CRC32 crc = new CRC32();
    for (int i = 2; i < kit.length; i++) crc.update(kit[i].getBytes());
    return (int) crc.getValue();
  }
}
