// Stand-in for the Sedona library's Version: a dotted version string such as "1.2.28".
package sedona.util;

public class Version {
  public final String text;

  public Version(String text) { this.text = text; }
}
