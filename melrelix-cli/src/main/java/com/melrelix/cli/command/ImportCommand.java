package com.melrelix.cli.command;

import com.melrelix.cli.CommandListener;
import com.melrelix.cli.CommandOutput;
import com.melrelix.core.FileUtils;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TableFormatter;
import com.melrelix.core.io.AbstractIO;
import com.melrelix.core.io.ImportIO;
import com.melrelix.messaging.CommandConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Imports a json or yaml MelreLix configuration file (see ImportIO) and reports what it changed.
 */
public class ImportCommand {

	/**
	 * A null listener means console mode: output goes to standard output and confirmation is asked
	 * on the terminal.
	 */
	private CommandConnection connection;
	private CommandListener listener;

	public ImportCommand(CommandConnection connection, CommandListener listener) {
		this.connection = connection;
		this.listener = listener;
	}

	/**
	 * @param root      group the file's names are imported into
	 * @param file      .json, .yaml or .yml file
	 * @param types     the kinds of data to import (ALL already consolidated)
	 * @param mode      insert, update or replace
	 * @param variables values for the file's variables
	 * @param reference text recorded with the change
	 * @param confirm   true to list the changes and ask before loading them
	 * @param verbose   true to list each change made, false for a count per kind
	 * @return true when every change was loaded
	 */
	public boolean execute(Name root, File file, Set<AbstractIO.DataType> types, ImportIO.Mode mode,
			Map<String, String> variables, String reference, boolean confirm, boolean verbose) {
		AbstractIO.DATA_FORMAT format;
		// Lowercased so FILE.JSON and file.Yml are accepted; the format comes from the name alone,
		// never the contents.
		String suffix = FileUtils.getSuffix(file, "").toLowerCase();
		switch (suffix) {
			case "json":
				format = AbstractIO.DATA_FORMAT.JSON;
				break;
			case "yaml":
			case "yml":
				format = AbstractIO.DATA_FORMAT.YAML;
				break;
			case "":
				outputError("File type missing, expected .json, .yaml or .yml");
				return false;
			default:
				outputError("Unsupported file type .%s, expected .json, .yaml, or .yml", suffix);
				return false;
		}

		ImportIO data;
		// RuntimeException is caught too, so a failure thrown while reading the file becomes one
		// error line and a false return.
		try (InputStream in = new FileInputStream(file)) {
			data = new ImportIO(connection, format, in, root, types, variables, mode);
		} catch (IOException | RuntimeException e) {
			outputError("Error reading %1$s - %2$s", file, e.getMessage());
			return false;
		}
		// Errors found while reading stop the command before anything is loaded.
		if (data.hasErrors()) {
			outputErrors(data);
			return false;
		}

		List<ImportIO.Change> changes = data.getChanges();
		// An empty change list counts as success.
		if (changes.isEmpty()) {
			output(CommandOutput.Level.INFO, Localise.format("Nothing to import"));
			return true;
		}
		if (confirm) {
			output(CommandOutput.Level.INFO, table(changes));
			// A listener has no terminal to answer on, so after the table the command stops and
			// has to be rerun.
			if (listener != null) {
				output(CommandOutput.Level.WARN, Localise.format("Append 'confirm' to command to import."));
				return false;
			}
			if (!ask(Localise.format("Import (Yes/No): ")))
				return false;
		}

		// load can fail after some changes were made, so what changed is reported first and the
		// errors after it.
		boolean success = data.load(reference);
		if (data.wasChanged()) {
			if (verbose) {
				output(CommandOutput.Level.INFO, Localise.format("Imported:") + "\n" + table(data.getChanged()));
			} else {
				List<String> items = new ArrayList<>();
				// Counts follow enum order, not file order, and a type with no changes is left
				// out.
				for (AbstractIO.DataType type : AbstractIO.DataType.values()) {
					int count = 0;
					for (ImportIO.Change change : data.getChanged())
						if (change.getDataType() == type)
							count++;
					if (count > 0)
						items.add(Localise.format("%d %s", count, StringUtils.plural(type.getLabel(), count)));
				}
				output(CommandOutput.Level.INFO, Localise.format("Imported %s.", StringUtils.join(", ", " & ", items)));
			}
		}
		if (!success)
			outputErrors(data);
		return success;
	}

	private String table(List<ImportIO.Change> changes) {
		TableFormatter table = new TableFormatter(false);
		for (ImportIO.Change change : changes)
			table.addRow(Localise.format(change.getType().toString().toLowerCase()), change.getDataType().getLabel(), change.getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		table.print(out);
		return out.toString();
	}

	private void outputErrors(ImportIO data) {
		StringBuilder sb = new StringBuilder(Localise.format("Import errors:"));
		for (ImportIO.Error error : data.getErrors()) {
			sb.append("\n- ").append(error.toString());
			// An error of type JSON is listed without its message.
			if (error.getMessage() != null && error.getType() != ImportIO.Error.Type.JSON)
				sb.append(" - ").append(error.getMessage());
		}
		output(CommandOutput.Level.ERROR, sb.toString());
	}

	private boolean ask(String prompt) {
		// Keeps asking until the answer is "yes" or "no"; end of input counts as "no".
		while (true) {
			// Read a byte at a time, so the command lines after the answer stay unread.
			String response = IOUtils.readLine(prompt);
			if (response == null)
				return false;
			// Any other answer, including a blank line, repeats the prompt.
			switch (response.trim().toLowerCase()) {
				case "yes":
					return true;
				case "no":
					return false;
			}
		}
	}

	private void outputError(String format, Object... args) {
		output(CommandOutput.Level.ERROR, Localise.format(format, args));
	}

	/**
	 * Standard output gets the text only, so the level is lost there.
	 */
	private void output(CommandOutput.Level level, String message) {
		CommandOutput output = new CommandOutput(level, message);
		if (listener != null)
			listener.commandOutput(output);
		else
			System.out.println(message);
	}
}
