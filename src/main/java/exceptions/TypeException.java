package exceptions;

/** Thrown when a block's Simulink data type cannot be mapped to a circuit type. */
public class TypeException extends RuntimeException {
    public TypeException(String message) {
        super(message);
    }
}
