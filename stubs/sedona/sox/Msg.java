// Stand-in for the Sedona library's Sox message: a Buf whose byte 0 is the command and byte 1
// the reply number.
package sedona.sox;

import sedona.Buf;

public class Msg extends Buf {
  public Msg() { }

  public Msg(byte[] bytes) { super(bytes); }

  public void setReplyNum(int replyNum) { bytes[1] = (byte) replyNum; }
}
