package pl.pridatro.mojetaxi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	private String appName;
	private String appVersion;

	/**
	 * Keeps whichever handler is default at construction time. Every crash is passed on to it.
	 */
	public CrashReporter() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        if (appName != null) {
        }
        if (appVersion != null) {
        }

        // The report is sent on its own thread, and the kept handler, which may end the process,
        // is called once that thread has finished.
        Runnable sender = new CrashReportSender(stacktrace);
        Thread senderThread = new Thread(sender);
        senderThread.start();
        try {
            senderThread.join();
        } catch (InterruptedException ignored) {
        }

        defaultHandler.uncaughtException(t, e);
    }
	
}
