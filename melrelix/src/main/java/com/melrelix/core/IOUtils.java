package com.melrelix.core;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;

public class IOUtils {

	static final Logger logger = LogUtils.getLogger(IOUtils.class);

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Prints the prompt and reads one line from the console. Without a console the line is read
	 * from standard input a byte at a time, so no input beyond the line is consumed.
	 *
	 * @return the line without its end of line; null at end of input
	 */
	public static String readLine(String prompt) {
		Console console = System.console();
		if (console != null) {
			// Passing the prompt as a "%s" argument prints any '%' in it literally.
			return console.readLine("%s", prompt);
		}
		PrintStream out = System.out;
		out.print(prompt);
		out.flush();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int c = -1;
		try {
			// Reading a byte at a time leaves any input after the newline in System.in for later
			// reads. Bytes are decoded only after the whole line is in, so multi-byte characters
			// stay whole.
			while ((c = System.in.read()) >= 0 && c != '\n')
				bytes.write(c);
		} catch (IOException e) {
			// After a read error, the bytes read so far are still returned as the line.
			Localise.logError(logger, e, "Unexpected exception reading System.in - %1$s", e.getMessage());
		}
		// Null is returned only at end of input with nothing read. A last line without a newline
		// is still returned.
		if (c < 0 && bytes.size() == 0)
			return null;
		String line = new String(bytes.toByteArray(), Charset.defaultCharset());
		// Removes the carriage return of a CRLF line ending.
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	/**
	 * Reads the rest of the stream as UTF-8 text.
	 */
	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the rest of the input to the output.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n;
		// Stops only at end of stream (-1). Neither stream is closed.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
