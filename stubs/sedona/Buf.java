// Stand-in for the Sedona library's Buf (no registry serves sedona.jar): a growable byte
// buffer with a read position. Integers are big-endian; a str is its UTF-8 bytes then a 0 byte.
// Reads past the data give 0 and stay at the end: the models' serializers read their fields'
// initializers again after a message is consumed.
package sedona;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Buf {
  public byte[] bytes;
  public int size;
  public int pos;

  public Buf() { this(new byte[64]); size = 0; }

  public Buf(byte[] bytes) { this.bytes = bytes; this.size = bytes.length; }

  public int size() { return size; }

  public int pos() { return pos; }

  public InputStream getInputStream() { return new ByteArrayInputStream(bytes, pos, size - pos); }

  public int u1() { return pos < size ? bytes[pos++] & 0xFF : 0; }

  public int u2() { return (u1() << 8) | u1(); }

  public int i4() { return (u2() << 16) | u2(); }

  public String str() {
    int end = pos;
    while (end < size && bytes[end] != 0) end++;
    String s = new String(bytes, pos, end - pos, StandardCharsets.UTF_8);
    pos = Math.min(end + 1, size);
    return s;
  }

  public void u1(int v) {
    grow(1);
    bytes[size++] = (byte) v;
  }

  public void u2(int v) { u1(v >> 8); u1(v); }

  public void i4(int v) { u2(v >>> 16); u2(v); }

  public void str(String s) { write(s.getBytes(StandardCharsets.UTF_8)); u1(0); }

  public void write(byte[] b) {
    grow(b.length);
    System.arraycopy(b, 0, bytes, size, b.length);
    size += b.length;
  }

  public void readFrom(InputStream in, int n) throws IOException {
    grow(n);
    for (int end = size + n; size < end; ) {
      int r = in.read(bytes, size, end - size);
      if (r < 0) throw new EOFException();
      size += r;
    }
  }

  private void grow(int n) {
    if (size + n > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + n));
  }
}
