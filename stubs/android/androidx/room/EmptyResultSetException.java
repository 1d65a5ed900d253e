// Stand-in for Room's RxJava2 support (room-rxjava2, not served here): thrown by a generated
// Single query that found no row.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
