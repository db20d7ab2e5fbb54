// Stand-in for the Sedona library's Env: ticks() is a monotonic clock in milliseconds.
package sedona;

public class Env {
  public static long ticks() { return System.nanoTime() / 1_000_000; }
}
