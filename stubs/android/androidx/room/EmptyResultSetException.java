<<<<<<< HEAD
// Replacement for Room's RxJava2 support: thrown when a query for a single row finds none.
=======
// Stand-in for Room's RxJava2 support (room-rxjava2, not served here): thrown by a generated
// Single query that found no row.
>>>>>>> stubs
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
