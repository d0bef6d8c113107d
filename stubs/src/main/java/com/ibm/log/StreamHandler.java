/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 * The base of the console, file and socket handlers: each formats the events it receives and
 * writes them through a java.util.logging handler, opened at the first event.
 */
package com.ibm.log;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes each event it receives as one formatted line.
 */
public abstract class StreamHandler implements LogEventListener {

	private String name;
	private Formatter formatter = new Formatter();
	private Handler handler;
	private boolean failed;
	/** Set while an event is written: events logged meanwhile, as by the header's work, are dropped. */
	private boolean writing;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public Formatter getFormatter() {
		return formatter;
	}

	/**
	 * @param lines writes a record's message as a line, after the formatter's header
	 * @return the java.util.logging handler that writes the lines
	 * @throws IOException if the destination cannot be opened
	 */
	protected abstract Handler createHandler(java.util.logging.Formatter lines) throws IOException;

	public synchronized void handleEvent(LogEvent event) {
		if (writing) {
			return;
		}
		writing = true;
		try {
			write(event);
		} finally {
			writing = false;
		}
	}

	private void write(LogEvent event) {
		if (handler == null) {
			if (failed) {
				return;
			}
			try {
				handler = createHandler(new Lines(formatter));
				handler.setLevel(java.util.logging.Level.ALL);
			} catch (IOException | RuntimeException e) {
				// Reported once; the handler then drops its events.
				failed = true;
				System.err.println("Log handler " + getClass().getSimpleName() + " " + name + " cannot write: " + e);
				return;
			}
		}
		handler.publish(new LogRecord(event.getLevel().toJavaLevel(), formatter.format(event)));
		handler.flush();
	}

	public synchronized void close() {
		if (handler != null) {
			handler.close();
			handler = null;
		}
	}

	/**
	 * Writes a record's message as it is, one a line, with the formatter's header at the top.
	 */
	private static final class Lines extends java.util.logging.Formatter {
		private final Formatter formatter;

		Lines(Formatter formatter) {
			this.formatter = formatter;
		}

		@Override
		public String format(LogRecord record) {
			return record.getMessage() + System.lineSeparator();
		}

		@Override
		public String getHead(Handler h) {
			String header = formatter.getHeader();
			return header == null ? "" : header;
		}
	}
}
