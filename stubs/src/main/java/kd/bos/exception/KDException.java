// Plain stand-in for the host platform: an unchecked platform error.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        super(cause);
    }
}
