// Stand-in for the Sedona library's SoxFile: a file that Sox moves in chunks.
package sedona.sox;

import java.io.IOException;
import sedona.Buf;

public abstract class SoxFile {
  public abstract void open(String mode) throws IOException;

  public abstract int size();

  public abstract void read(int pos, Buf buf, int n) throws IOException;

  public abstract void write(int pos, Buf buf, int n) throws IOException;

  public abstract void close();
}
