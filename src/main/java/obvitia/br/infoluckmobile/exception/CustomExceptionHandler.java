package obvitia.br.infoluckmobile.exception;

/**
 * Default handler for uncaught exceptions: saves the exception with SaveExceptionUtil and then hands
 * it on to the handler that was the default before, so the process still ends as usual.
 * InitialMenuActivity installs a new one on every onCreate, so the constructor skips an earlier
 * CustomExceptionHandler instead of chaining onto it.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CustomExceptionHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Nunca encadeia em outro CustomExceptionHandler, senao a excecao seria salva varias vezes
        if (handler instanceof CustomExceptionHandler) {
            handler = ((CustomExceptionHandler) handler).previousHandler;
        }
        this.previousHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        SaveExceptionUtil.save(e);

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        } else {
            // Same output as the JVM gives when there is no default handler
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace(System.err);
        }
    }
}
