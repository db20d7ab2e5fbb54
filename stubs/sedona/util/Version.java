// Stand-in for the Sedona library's Version: a dotted version string such as "1.2.28".
package sedona.util;

public class Version {
  public final int[] segments;

  public Version(String s) {
    String[] parts = s.split("\\.");
    segments = new int[parts.length];
    for (int i = 0; i < parts.length; i++) segments[i] = Integer.parseInt(parts[i]);
  }
}
