// Stand-in for the Sedona library's SoxComponent: the project only passes it as an optional
// argument, so it holds nothing.
package sedona.sox;

public class SoxComponent { }
