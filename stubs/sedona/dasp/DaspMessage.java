// Stand-in for the Sedona library's DaspMessage: one received payload.
package sedona.dasp;

public class DaspMessage {
  private final byte[] payload;

  DaspMessage(byte[] payload) { this.payload = payload; }

  public byte[] payload() { return payload; }
}
