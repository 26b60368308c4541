/*
 * Declares a public class that has no fields or methods.
 */
package infinite.transnet.transmitter;

public class TransmitterInterface {
}
