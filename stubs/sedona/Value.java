// Stand-in for the Sedona library's Value: one slot value of a type id, in binary and string
// form. Type ids: 0 void, 1 bool, 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double, 8 str.
// Binary forms are big-endian (float and double by their IEEE bits); a str as Buf writes it.
package sedona;

public class Value {
  public final int typeId;
  public Object value;

  private Value(int typeId, Object value) { this.typeId = typeId; this.value = value; }

  public static Value defaultForType(int typeId) {
    Object[] defaults = {null, false, 0, 0, 0, 0L, 0f, 0d, ""};
    if (typeId < 0 || typeId >= defaults.length) throw new IllegalArgumentException("type id " + typeId);
    return new Value(typeId, defaults[typeId]);
  }

  public void decodeBinary(Buf b) {
    switch (typeId) {
      case 1: value = b.u1() != 0; break;
      case 2: value = b.u1(); break;
      case 3: value = (int) (short) b.u2(); break;
      case 4: value = b.i4(); break;
      case 5: value = readLong(b); break;
      case 6: value = Float.intBitsToFloat(b.i4()); break;
      case 7: value = Double.longBitsToDouble(readLong(b)); break;
      case 8: value = b.str(); break;
    }
  }

  public void encodeBinary(Buf b) {
    switch (typeId) {
      case 1: b.u1((Boolean) value ? 1 : 0); break;
      case 2: b.u1((Integer) value); break;
      case 3: b.u2((Integer) value); break;
      case 4: b.i4((Integer) value); break;
      case 5: writeLong(b, (Long) value); break;
      case 6: b.i4(Float.floatToIntBits((Float) value)); break;
      case 7: writeLong(b, Double.doubleToLongBits((Double) value)); break;
      case 8: b.str((String) value); break;
    }
  }

  public String encodeString() { return value == null ? "" : value.toString(); }

  private static long readLong(Buf b) { return ((long) b.i4() << 32) | (b.i4() & 0xFFFFFFFFL); }

  private static void writeLong(Buf b, long v) { b.i4((int) (v >> 32)); b.i4((int) v); }
}
