// Stand-in for a Sedona device (a device is not rebuilt): a small program that answers the Sox
// requests the proxy sends over the DASP stand-in, from a small schema and app of its own.
// Every change to the app is kept in memory while it runs.
// Subscriptions ('s', 'u') name components and a what-mask: 0x01 tree, 0x02 config,
// 0x04 runtime, 0x08 links. Each change to a subscribed component sends that session an 'e'
// event: comp id, what ('t', 'c', 'r' or 'l'), then what a 'c' read gives for that what.
// Files live in the folder given at its start (a new temporary folder by default): a get sends
// the file as 'k' chunks after its 'F' reply; a put stores the 'k' chunks, then sends 'z'.
// Each reply carries its request's reply number in byte 1; messages it sends on its own carry 0xFF.
// Start: java -cp target/classes device.SoxDevice [--port 1876] [--user admin] [--password ""] [--files DIR]
package device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import sedona.dasp.DaspMessage;
import sedona.dasp.DaspSession;
import sedona.dasp.DaspSocket;
import sedona.Value;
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
        "ConstBool meta:int:c out:bool:c set:bool:a>out", "FloatVars meta:int:c a:float:r b:float:r c:float:r"},
  };

  final DaspSocket socket;
  final long started = System.currentTimeMillis();
  final List<Object[]> pending = new ArrayList<>();
  final Map<Integer, Comp> comps = new TreeMap<>();
  // each link: from component id, from slot id, to component id, to slot id
  final List<int[]> links = new ArrayList<>();
  // per session: component id -> what-mask
  final Map<DaspSession, Map<Integer, Integer>> subs = new HashMap<>();
  final File files;
  final Map<DaspSession, Put> puts = new HashMap<>();

  /** A file being put: its bytes, chunk size, and the chunks received so far. */
  static class Put {
    final File file;
    final byte[] data;
    final int chunk;
    final BitSet got = new BitSet();

    Put(File file, int size, int chunk) {
      this.file = file;
      this.data = new byte[size];
      this.chunk = chunk;
    }
  }

  static class Slot {
    final String name;
    final String target;
    final int type;
    final char kind;

    Slot(String spec) {
      String[] p = spec.split("[:>]");
      name = p[0];
      type = Arrays.asList(VALUE_TYPES).indexOf(p[1]);
      kind = p[2].charAt(0);
      target = p.length > 3 ? p[3] : null;
    }
  }

  static class Comp {
    final int id;
    final int kit;
    final int type;
    final int parent;
    String name;
    final List<Integer> kids = new ArrayList<>();
    final List<Slot> slots = new ArrayList<>();
    final Value[] values;

    Comp(int id, int kit, int type, String name, int parent) {
      if (kit >= SCHEMA.length || type + 2 >= SCHEMA[kit].length) throw new IllegalArgumentException("no type " + kit + ":" + type);
      String[] specs = SCHEMA[kit][type + 2].split(" ");
      for (int i = 1; i < specs.length; i++) slots.add(new Slot(specs[i]));
      values = new Value[slots.size()];
      for (int i = 0; i < values.length; i++) if (slots.get(i).kind != 'a') values[i] = Value.defaultForType(slots.get(i).type);
      this.id = id;
      this.kit = kit;
      this.type = type;
      this.name = name;
      this.parent = parent;
    }
  }

  public SoxDevice(int port, String user, String password, File files) throws Exception {
    this.files = files;
    socket = DaspSocket.open(port, null, 0);
    socket.listen(user, password);
    add(0, 0, "app", 0xFFFF);
    add(0, 1, "consts", 0);
    add(1, 2, "vars", 0);
    add(1, 0, "setpoint", 1).values[1].value = 72.5f;
    add(1, 1, "enable", 1).values[1].value = true;
    links.add(new int[] {3, 1, 2, 2});
  }

  public static void main(String[] args) throws Exception {
    String[] opt = {"1876", "admin", "", Files.createTempDirectory("soxdevice").toString()};
    List<String> names = Arrays.asList("--port", "--user", "--password", "--files");
    for (int i = 0; i + 1 < args.length; i += 2) opt[names.indexOf(args[i])] = args[i + 1];
    SoxDevice device = new SoxDevice(Integer.parseInt(opt[0]), opt[1], opt[2], new File(opt[3]));
    System.out.println("device stand-in listening on UDP port " + opt[0] + ", files in " + opt[3]);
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
          DaspSession to = (DaspSession) o[0];
          Msg msg = (Msg) o[1];
          try {
            to.send(msg.bytes, 0, msg.size);
          } catch (IOException e) {
            to.close();
          }
        }
      }
    } catch (InterruptedException e) {
      s.close();
    }
    synchronized (this) {
      subs.remove(s);
      puts.remove(s);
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
          // The platform id is the same on every run; a real Sedona device reports the id of its
          // own platform.
          res.str("stand-in-device");
          res.u1(0);
          for (String[] kit : SCHEMA) res.str(kit[1]);
          res.u1(1);
          res.str("uptimeMs");
          res.str(String.valueOf(System.currentTimeMillis() - started));
          break;
        case 'q': {
          char type = (char) req.u1();
          if (type != 't') throw new IllegalArgumentException("unsupported query " + type);
          int kit = req.u1(), t = req.u1();
          for (Comp c : comps.values()) if (c.kit == kit && c.type == t) res.u2(c.id);
          res.u2(0xFFFF);
          break;
        }
        case 'c': {
          Comp c = comp(req.u2());
          char what = (char) req.u1();
          res.u2(c.id);
          res.u1(what);
          part(res, c, what);
          break;
        }
        case 'r': {
          Comp c = comp(req.u2());
          int id = req.u1();
          res.u2(c.id);
          res.u1(id);
          res.u1(slot(c, id, false).type);
          c.values[id].encodeBinary(res);
          break;
        }
        case 'w': {
          Comp c = comp(req.u2());
          int id = req.u1();
          char kind = slot(c, id, false).kind;
          c.values[id].decodeBinary(req);
          // Only the written slot changes. Nothing here runs the app, so the link from setpoint's
          // out to vars' b never carries the value on, unlike a running Sedona app, which copies
          // linked values on each scan.
          changed(c, kind);
          break;
        }
        case 'i': {
          Comp c = comp(req.u2());
          Slot action = slot(c, req.u1(), true);
          int id = 0;
          while (!c.slots.get(id).name.equals(action.target)) id++;
          c.values[id].decodeBinary(req);
          changed(c, c.slots.get(id).kind);
          break;
        }
        case 'a': {
          Comp parent = comp(req.u2());
          int kit = req.u1(), type = req.u1();
          Comp c = add(kit, type, req.str(), parent.id);
          if (req.pos() < req.size())
            for (int i = 0; i < c.values.length; i++) if (c.slots.get(i).kind == 'c') c.values[i].decodeBinary(req);
          res.u2(c.id);
          changed(parent, 't');
          break;
        }
        case 'n': {
          Comp c = comp(req.u2());
          c.name = req.str();
          changed(c, 't');
          break;
        }
        case 'o': {
          Comp c = comp(req.u2());
          List<Integer> order = new ArrayList<>();
          for (int n = req.u1(); n > 0; n--) order.add(req.u2());
          if (order.size() != c.kids.size() || !new HashSet<>(order).equals(new HashSet<>(c.kids)))
            throw new IllegalArgumentException("not the children of " + c.id + ": " + order);
          c.kids.clear();
          c.kids.addAll(order);
          changed(c, 't');
          break;
        }
        case 'd': {
          Comp c = comp(req.u2());
          if (c.id == 0) throw new IllegalArgumentException("the root can't be deleted");
          delete(c);
          Comp parent = comp(c.parent);
          parent.kids.remove((Integer) c.id);
          changed(parent, 't');
          break;
        }
        case 'l': {
          char op = (char) req.u1();
          int[] link = {req.u2(), req.u1(), req.u2(), req.u1()};
          if (op != 'a' && op != 'd') throw new IllegalArgumentException("unknown link op " + op);
          slot(comp(link[0]), link[1], false);
          slot(comp(link[2]), link[3], false);
          boolean had = links.removeIf(l -> Arrays.equals(l, link));
          if (op == 'a') links.add(link);
          else if (!had) throw new IllegalArgumentException("no such link");
          changed(comp(link[0]), 'l');
          changed(comp(link[2]), 'l');
          break;
        }
        case 's':
        case 'u': {
          int mask = req.u1(), count = 0;
          Map<Integer, Integer> mine = subs.computeIfAbsent(s, k -> new HashMap<>());
          for (int n = req.u1(); n > 0; n--) {
            int id = req.u2();
            if (cmd == 'u') mine.computeIfPresent(id, (k, m) -> (m & ~mask) == 0 ? null : m & ~mask);
            else if (comps.containsKey(id)) {
              mine.merge(id, mask, (a, b) -> a | b);
              count++;
            }
          }
          if (cmd == 's') res.u1(count);
          break;
        }
        case 'f': {
          String method = req.str();
          File file = new File(files, req.str());
          int size = req.i4(), chunk = Math.min(req.u2(), s.idealMax() - 6);
          while (!req.str().isEmpty()) req.str();
          if (chunk <= 0) throw new IllegalArgumentException("chunk size " + chunk);
          if (method.equals("g")) {
            if (!file.isFile()) throw new IllegalArgumentException("no such file " + file.getName());
            byte[] data = Files.readAllBytes(file.toPath());
            size = data.length;
            for (int at = 0; at < size; at += chunk) {
              Msg k = msg('k', OWN);
              k.u2(at / chunk);
              k.u2(Math.min(chunk, size - at));
              k.write(Arrays.copyOfRange(data, at, Math.min(at + chunk, size)));
              pending.add(new Object[] {s, k});
            }
          } else if (method.equals("p")) {
            puts.put(s, new Put(file, size, chunk));
            if (size == 0) stored(s);
          } else {
            throw new IllegalArgumentException("unknown method " + method);
          }
          res.i4(size);
          res.u2(chunk);
          res.str("");
          break;
        }
        case 'k': {
          Put put = puts.get(s);
          if (put == null) return null;
          int n = req.u2(), len = req.u2();
          System.arraycopy(req.bytes, req.pos(), put.data, n * put.chunk, len);
          put.got.set(n);
          if ((long) put.got.cardinality() * put.chunk >= put.data.length) stored(s);
          return null;
        }
        case 'z':
          puts.remove(s);
          break;
        case 'b': {
          File from = new File(files, req.str());
          if (!from.isFile() || !from.renameTo(new File(files, req.str())))
            throw new IllegalArgumentException("can't rename " + from.getName());
          break;
        }
        default:
          throw new IllegalArgumentException("unknown command " + cmd);
      }
    } catch (Exception e) {
      res = msg('!', replyNum);
      res.str(e.getMessage() != null ? e.getMessage() : e.toString());
    }
    return res;
  }

  /** Writes the put file once all its chunks are in, and tells the session with 'z'. */
  void stored(DaspSession s) throws Exception {
    Put put = puts.remove(s);
    Files.write(put.file.toPath(), put.data);
    pending.add(new Object[] {s, msg('z', OWN)});
  }

  Comp add(int kit, int type, String name, int parent) {
    int id = 0;
    while (comps.containsKey(id)) id++;
    Comp c = new Comp(id, kit, type, name, parent);
    comps.put(id, c);
    if (comps.containsKey(parent)) comps.get(parent).kids.add(id);
    return c;
  }

  void delete(Comp c) {
    for (int kid : c.kids) delete(comp(kid));
    comps.remove(c.id);
    for (Map<Integer, Integer> mine : subs.values()) mine.remove(c.id);
    links.removeIf(l -> l[0] == c.id || l[2] == c.id);
  }

  Comp comp(int id) {
    Comp c = comps.get(id);
    if (c == null) throw new IllegalArgumentException("no component " + id);
    return c;
  }

  /** The property (or, with action, the action) slot id of c. */
  static Slot slot(Comp c, int id, boolean action) {
    if (id >= c.slots.size() || (c.slots.get(id).kind == 'a') != action)
      throw new IllegalArgumentException("no " + (action ? "action " : "property ") + id + " on component " + c.id);
    return c.slots.get(id);
  }

  /** What a 'c' read (and an event) carries for what: the tree, config or runtime values, or links. */
  void part(Msg out, Comp c, char what) {
    switch (what) {
      case 't':
        out.u1(c.kit);
        out.u1(c.type);
        out.str(c.name);
        out.u2(c.parent);
        out.u1(0xFF);
        out.u1(c.kids.size());
        for (int kid : c.kids) out.u2(kid);
        break;
      case 'c':
      case 'r':
        for (int i = 0; i < c.values.length; i++) if (c.slots.get(i).kind == what) c.values[i].encodeBinary(out);
        break;
      case 'l':
        for (int[] l : links) {
          if (l[0] != c.id && l[2] != c.id) continue;
          out.u2(l[0]);
          out.u1(l[1]);
          out.u2(l[2]);
          out.u1(l[3]);
        }
        out.u2(0xFFFF);
        break;
      default:
        throw new IllegalArgumentException("unknown what " + what);
    }
  }

  /** Queues an event for each session subscribed to what on c. */
  void changed(Comp c, char what) {
    int bit = 1 << "tcrl".indexOf(what);
    for (Map.Entry<DaspSession, Map<Integer, Integer>> e : subs.entrySet()) {
      if ((e.getValue().getOrDefault(c.id, 0) & bit) == 0) continue;
      Msg event = msg('e', OWN);
      event.u2(c.id);
      event.u1(what);
      part(event, c, what);
      pending.add(new Object[] {e.getKey(), event});
    }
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
