package com.velsavia.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

/**
 * A log file in the temporary folder, to which timestamped lines are appended.
 */
public class Log
{
	/**
	 * The file that lines are appended to.
	 */
	private final File logFile;

	/**
	 * Constructor.
	 *
	 * @param name the name of the log; the file is <code>name.log</code> in the temporary folder.
	 */
	public Log(final String name)
	{
		this.logFile = new File(TempDir.DEFAULT_TEMP_DIRECTORY, name + ".log");
	}

	/**
	 * Appends a timestamped line to the log.
	 *
	 * @param message the text of the line.
	 */
	public synchronized void write(final String message)
	{
		// The file is opened for each line, so that nothing is lost when the program ends with
		// System.exit.
		try (PrintWriter writer = new PrintWriter(new FileWriter(this.logFile, true)))
		{
			writer.println(LocalDateTime.now() + " " + message);
		}
		catch (IOException e)
		{
			// a log that cannot be written must not stop the installer
		}
	}

	/**
	 * Appends the stack trace of a Throwable to the log.
	 *
	 * @param t the Throwable.
	 */
	public void write(final Throwable t)
	{
		final StringWriter stackTrace = new StringWriter();
		t.printStackTrace(new PrintWriter(stackTrace));
		write(stackTrace.toString());
	}

	/**
	 * Appends a message and then the stack trace of a Throwable to the log.
	 *
	 * @param t       the Throwable.
	 * @param message the message.
	 */
	public void write(final Throwable t, final String message)
	{
		write(message);
		write(t);
	}
}
