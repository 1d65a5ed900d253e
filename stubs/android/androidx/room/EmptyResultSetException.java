// Replacement for Room's RxJava2 support: thrown when a query for a single row finds none.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
