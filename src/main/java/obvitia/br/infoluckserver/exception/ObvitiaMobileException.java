package obvitia.br.infoluckserver.exception;

/**
 * Thrown by the server DatabaseHelper with an error code that the services return to the app, such
 * as "1900", "2000", "2004" or "2005:" followed by an entity id. The code is kept verbatim. The
 * wrapped cause, returned by getE, may be null.
 */
public class ObvitiaMobileException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final Throwable e;

    public ObvitiaMobileException(String errorCode, Throwable e) {
        super(errorCode, e);
        this.errorCode = errorCode;
        this.e = e;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Throwable getE() {
        return e;
    }
}
