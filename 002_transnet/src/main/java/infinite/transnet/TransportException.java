package infinite.transnet;

/**
 * Checked error of a transport: an unsupported pair of ends, or a transfer that failed.
 */
public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the transfer as the cause.
     */
    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
