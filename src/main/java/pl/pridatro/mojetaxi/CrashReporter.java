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

        // The report is sent on its own thread, and the kept handler is then called right away.
        Runnable sender = new CrashReportSender(stacktrace);
        new Thread(sender).start();

        defaultHandler.uncaughtException(t, e);
    }
	
}
