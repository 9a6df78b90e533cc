package exceptions;

/** Thrown when a block has a kind that the translator does not support. */
public class BlockException extends RuntimeException {
    public BlockException(String message) {
        super(message);
    }
}
