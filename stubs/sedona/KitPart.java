// Stand-in for the Sedona library's KitPart: a kit's name, checksum and optional version.
package sedona;

import sedona.util.Version;

public class KitPart {
  public final String name;
  public final int checksum;
  public final Version version;

  public KitPart(String name, int checksum, Version version) {
    this.name = name;
    this.checksum = checksum;
    this.version = version;
  }
}
