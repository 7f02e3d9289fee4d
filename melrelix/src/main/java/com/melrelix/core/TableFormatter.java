package com.melrelix.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.apache.logging.log4j.Logger;

/**
 * General table formatted output
 *
 */
public class TableFormatter implements Iterable<String>
{
	static final Logger logger = LogUtils.getLogger(TableFormatter.class);

	/**
	 * Value used for a null cell
	 */
	static String nullValue = "";

	/**
	 * The default indent
	 */
	static String defaultIndent = "";

	/**
	 * The default column separator
	 */
	static String defaultColumnSeparator = " ";

	/**
	 * The default header separator
	 */
	static char defaultHeaderSeparator = 0;

	/**
	 * The default header column separator
	 */
	static String defaultHeaderColumnSeparator = null;

	/**
	 * The indent for each row
	 */
	private String indent;

	/**
	 * The column separator
	 */
	private String columnSeparator;

	/**
	 * The character used to create the header separator line (optional)
	 */
	private char headerSeparator;

	/**
	 * The column separator to use for the header separator line
	 */
	private String headerColumnSeparator;

	/**
	 * Is the first row a header row
	 */
	private boolean hasHeader = false;

	/**
	 * Is there a header separator line
	 */
	private boolean hasHeaderSeparator = false;

	/**
	 * Is the header displayed
	 */
	private boolean displayHeader = true;

	/**
	 * A list of columns
	 */
	private List<Column> columns = new ArrayList<Column>();

	/**
	 * A list of rows
	 */
	private List<List<Cell>> rows = new ArrayList<List<Cell>>();

	/**
	 * A count of display lines
	 */
	private int lines = 0;

	/**
	 * The next row being built
	 */
	private List<Cell> nextRow = new ArrayList<Cell>();

	/**
	 * Cached format string for data rows
	 */
	private String rowFormat = null;

	/**
	 * Cached column formats, a list of strings such as "%5s", "%-8s" etc.
	 */
	private List<String> columnFormats = new ArrayList<String>();

	/**
	 * Create a table formatter
	 */
	public TableFormatter()
	{
		initFormatting();
	}

	/**
	 * Create a table formatter and optionally hide the header columns
	 *
	 * @param displayHeader True to display column header heading, or false to hide
	 */
	public TableFormatter(boolean displayHeader)
	{
		this.displayHeader = displayHeader;
		initFormatting();
	}

	/**
	 * A table formatter with an initial list of column headings
	 *
	 * @param headers Column headings/keys to use in the header row
	 */
	public TableFormatter(String... headers)
	{
		initFormatting();
		// The header flag is set before the row is added, because addRow itself does not mark the
		// first row as the header.
		this.hasHeader = true;
		addRow((Object[])headers);
	}

	/**
	 * Initialise the formatting flags
	 */
	private void initFormatting()
	{
		setIndent(defaultIndent);
		setColumnSeparator(defaultColumnSeparator);
		setHeaderSeparator(defaultHeaderSeparator);
		setHeaderColumnSeparator(defaultHeaderColumnSeparator);
	}

	/**
	 * Perform the pre-rendering of the row content from the cached formatting
	 * flags into a single format string that can be applied to the content of
	 * each row.
	 */
	private void initRowFormatting()
	{
		columnFormats.clear();

		/*
		 * Build the column formats into the list and the row format string.
		 * We build it this way so that it's easier to prepend the indent
		 * and alter the column separator over time (eg. for headers and rows)
		 */
		for (Column c : columns)
			columnFormats.add("%" + (c.getAlignment() == Column.Align.LEFT ? "-" : "") +
					c.getWidth() + "s");
		// The row format only covers the columns known at this point, so it must be rebuilt after
		// columns are added; print does this every time, while toString(Object[]) builds it only
		// once.
		this.rowFormat = indent + StringUtils.join(columnSeparator, columnFormats);
	}

	/**
	 * Clear the existing table display and deletes any previous data.
	 *
	 * @return The current formatter instance
	 */
	public TableFormatter clear()
	{
		// Reset the width of the columns, but keep the headings and alignment
		for (Column column : columns)
			column.clearWidth();

		// Remove any rows but the header
		if (hasHeader)
		{
			// The index stays at 1, and each removal shifts the rest of the list down, so
			// everything after the header is removed.
			for (int row = 1; rows.size() > row; )
				rows.remove(row);

			// Restore the header widths and line count
			lines = 0;
			if (!rows.isEmpty())
			{
				List<Cell> header = rows.get(0);
				int headerLines = 1;
				for (int column = 0; column < header.size(); column++)
				{
					Cell cell = header.get(column);
					setWidth(column, cell.getWidth());
					if (cell.getLineCount() > headerLines)
						headerLines = cell.getLineCount();
				}
				lines = headerLines;
			}
		}
		else
		{
			// No header, so remove all rows
			rows.clear();
			lines = 0;
		}

		return this;
	}

	/**
	 * Set the default 'null' value. Null cell values are replaced with this
	 * value; if it is null, null cell values add no lines.
	 * @param value The null value
	 */
	public static void setNullValue(String value)
	{
		nullValue = value;
	}

	/**
	 * Set the indent for all subsequent rows
	 *
	 * @param indent The indent to place at the start of each row
	 * @return The current formatter instance
	 */
	public TableFormatter setIndent(String indent)
	{
		this.indent = indent;
		return this;
	}

	/**
	 * Set the default indent for tables
	 *
	 * @param indent The default indent
	 */
	public static void setDefaultIndent(String indent)
	{
		defaultIndent = indent;
	}

	public static String getDefaultIndent()
	{
		return defaultIndent;
	}

	/**
	 * Set a column separator as separation between columns
	 *
	 * @param separator A simple separator to use for each row
	 * @return The current formatter instance
	 */
	public TableFormatter setColumnSeparator(String separator)
	{
		columnSeparator = separator;
		return this;
	}

	/**
	 * Set the default column separator for tables
	 *
	 * @param separator The default column separator
	 */
	public static void setDefaultColumnSeparator(String separator)
	{
		defaultColumnSeparator = separator;
	}

	/**
	 * Set the header separator character. This character required before
	 * the header line will be displayed.
	 *
	 * @param separator The header separator character, or (char)0 for none
	 * @return The current formatter instance
	 */
	public TableFormatter setHeaderSeparator(char separator)
	{
		headerSeparator = separator;
		hasHeaderSeparator = headerSeparator != 0;
		return this;
	}

	/**
	 * Set the default header separator character. Leave (char)0 for none.
	 *
	 * @param separator The header character separator, or (char)0 for none
	 */
	public static void setDefaultHeaderSeparator(char separator)
	{
		defaultHeaderSeparator = separator;
	}

	/**
	 * Set a different column separator as separation between columns only for
	 * the header separator line, by default it is the same as the normal column
	 * separator.
	 *
	 * @param separator A simple separator to use for the header separator line
	 * @return The current formatter instance
	 */
	public TableFormatter setHeaderColumnSeparator(String separator)
	{
		headerColumnSeparator = separator;
		return this;
	}

	/**
	 * Set the header column separator character. Leave null to use the default
	 * column separator {@link #defaultColumnSeparator}
	 *
	 * @param separator The header separator, or null to use the default
	 */
	public static void setDefaultHeaderColumnSeparator(String separator)
	{
		defaultHeaderColumnSeparator = separator;
	}

	/**
	 * Add a column name
	 *
	 * @param name The name of the column to add
	 * @return The current formatter instance
	 */
	public TableFormatter addColumn(String name)
	{
		int column = getColumn(name);
		if (column >= 0)
			Localise.logWarn(logger, "Column %1$s already exists, new column " +
					"will be accessible by index (%2$s) only", name, column);

		// The header row is always rows.get(0), so if data rows were added first, the first data
		// row becomes the header.
		List<Cell> header;
		if (rows.size() > 0)
		{
			header = rows.get(0);
		}
		else
		{
			header = new ArrayList<Cell>();
			rows.add(header);
		}

		// Record the column index, then add the header to the headers row
		column = header.size();
		header.add(new Cell(name));
		// The column width is set by header row position, which assumes the header row and the
		// columns list are the same length.
		setWidth(column, name.length());
		// Adding any column marks the table as having a header, so the first row is treated as
		// headings from now on.
		hasHeader = true;

		return this;
	}

	/**
	 * Return the number of columns currently displayed
	 *
	 * @return The count of columns currently displayed
	 */
	public int getColumnCount()
	{
		return columns.size();
	}

	/**
	 * Return the number of rows currently displayed, depending on the header
	 * flag, this may or may not include the header row.
	 *
	 * @return The count of rows currently displayed
	 */
	public int getRowCount()
	{
		return rows.size();
	}

	/**
	 * Return the collected rows as a list of lists. Each row containing a
	 * list of cells.
	 *
	 * @return The collected rows of data
	 */
	public List<List<String>> getRows()
	{
		List<List<String>> table = new ArrayList<List<String>>();
		for (int row = 0; row < rows.size(); )
		{
			List<String> cells = new ArrayList<String>();
			for (Cell cell : rows.get(row++))
				cells.add(cell.toString());
			table.add(cells);
		}
		return table;
	}

	/**
	 * Return the number of lines that will be required to display the current
	 * table data.
	 *
	 * @return The number of lines required to print the current data
	 */
	public int getLineCount()
	{
		// The header separator adds one display line only when both the separator and the header
		// are shown.
		return hasHeaderSeparator && displayHeader ? lines + 1 : lines;
	}

	/**
	 * Add a series of column names to the header row.
	 *
	 * @param names The names of the columns to add
	 * @return The current formatter instance
	 */
	public TableFormatter addColumns(String... names)
	{
		for (String name : names)
			addColumn(name);
		return this;
	}

	/**
	 * Return the column number of the named column (header).
	 *
	 * @param name The column name to return the column index for.
	 * @return The column index for the named column or -1 if not found
	 */
	private int getColumn(String name)
	{
		int column = -1;

		if (rows.size() > 0)
		{
			List<Cell> values = rows.get(0);
			if (values != null)
			{
				for (int i = 0; i < values.size(); i++)
				{
					if (values.get(i).toString().equals(name))
					{
						// Found
						column = i;
						break;
					}
				}
			}
		}

		return column;
	}

	/**
	 * Alignment for a named column
	 *
	 * @param name The name of the column
	 * @param alignment The alignment to use
	 * @return The current formatter instance
	 */
	public TableFormatter alignColumn(String name, Column.Align alignment)
	{
		if (hasHeader)
		{
			int column = getColumn(name);
			if (column >= 0)
				alignColumn(column, alignment);
			else
				Localise.logError(logger, "Undefined column %1$s", name);
		}
		else
		{
			Localise.logError(logger, "Header row is not defined");
		}
		return this;
	}

	/**
	 * Alignment for one column, columns are added as needed.
	 *
	 * @param column The column number to align
	 * @param alignment The alignment to use
	 * @return The current formatter instance
	 */
	public TableFormatter alignColumn(int column, Column.Align alignment)
	{
		// Empty columns of width 1 are added up to the index, so a column can be aligned before
		// any data fills it.
		while (column >= columns.size())
			columns.add(new Column());
		columns.get(column).setAlignment(alignment);
		return this;
	}

	/**
	 * Alignment for all columns
	 *
	 * @param alignment The alignment to use for all columns
	 * @return The current formatter instance
	 */
	public TableFormatter alignColumns(Column.Align alignment)
	{
		// This also changes the static default, so it affects columns created later in every
		// formatter.
		Column.setDefaultAlignment(alignment);
		for (Column column : columns)
			column.setAlignment(alignment);
		return this;
	}

	/**
	 * Display the header?
	 *
	 * @param display True to display the header row, or false to hide it
	 * @return The current formatter instance
	 */
	public TableFormatter displayHeader(boolean display)
	{
		this.displayHeader = display;
		return this;
	}

	/**
	 * Add a row of data to the current table
	 *
	 * @param values A row of data, requires an object (which can be a formatter)
	 * @return The current formatter instance
	 */
	public TableFormatter addRow(Object... values)
	{
		// Any previous row must be completed first if it exists
		startRow();

		// Build the row of cells
		List<Cell> row = new ArrayList<Cell>();

		int rowLines = 1;
		int column = 0;
		for (Object value : values)
		{
			// Create and add the cell to the row, and set the column width
			Cell cell = new Cell(value != null ? value.toString() : null,
					!(value instanceof TableFormatter));
			row.add(cell);
			// Columns are only ever added here, never removed, so a short row leaves the extra
			// columns in place.
			setWidth(column++, cell.getWidth());

			// Update the row's line count
			int cellLines = cell.getLineCount();
			if (cellLines > rowLines)
				rowLines = cellLines;
		}

		// Add the row to the list of rows
		rows.add(row);
		lines += rowLines;

		return this;
	}

	/**
	 * Add a single value to the next row, a row can continue to have additional
	 * values added until {@link #startRow} is called. At which point the
	 * previous row will be written to the rows collection.
	 *
	 * @param value The value to add to the previous row
	 * @return The current formatter instance
	 */
	public TableFormatter addValue(Object value)
	{
		return addValue(value, true);
	}

	/**
	 * Add a single value to the next row, a row can continue to have additional
	 * values added until {@link #startRow} is called. At which point the
	 * previous row will be written to the rows collection.
	 *
	 * @param value The value to add to the previous row
	 * @param trim Whether to trim the value, or keep original formatting
	 * @return The current formatter instance
	 */
	public TableFormatter addValue(Object value, boolean trim)
	{
		// Create a cell entry for the value and add to the row
		Cell cell = new Cell(value != null ? value.toString() : null, trim);
		int column = nextRow.size();
		nextRow.add(cell);

		// Record the column width
		setWidth(column, cell.getWidth());

		return this;
	}

	/**
	 * Mark the start of a next row, this will place the active row into the
	 * rows set of the current table, and should be called after the last
	 * value of the previous row.
	 *
	 * @return The current formatter instance
	 */
	public TableFormatter startRow()
	{
		// Complete the next row if it has values
		if (nextRow.size() > 0)
		{
			// Update the row's line count
			int rowLines = 1;
			for (Cell cell : nextRow)
			{
				int cellLines = cell.getLineCount();
				if (cellLines > rowLines)
					rowLines = cellLines;
			}
			lines += rowLines;

			// Ensure that the next row has enough cells for each column
			while (nextRow.size() < columns.size())
				nextRow.add(new Cell());

			// Add the row to the rows collection, then start a new row
			rows.add(nextRow);
			nextRow = new ArrayList<Cell>();
		}

		return this;
	}

	/**
	 * Mark the end of the previous row, this will place the active row into the
	 * rows set of the current table. This is synonymous with {@link #startRow}
	 * the naming here is just to make the intent more explicit.
	 *
	 * @return The current formatter instance
	 */
	public TableFormatter endRow()
	{
		return startRow();
	}

	/**
	 * Return the current width of a column
	 *
	 * @param column The column to return the width of
	 * @return The width of the column
	 */
	public int getWidth(int column)
	{
		// A column that does not exist yet reports width 1, which is the same minimum a new Column
		// is given.
		return columns.size() > column ? columns.get(column).getWidth() : 1;
	}

	/**
	 * Update the width of a given column, this will ensure that the largest
	 * width is used from the currently displayed data.
	 *
	 * @param column The column to set the width of
	 * @param width The new width of the column
	 */
	public void setWidth(int column, int width)
	{
		// Widths are indexed by position, so a value in column 3 when only two columns exist
		// appends one column at index 2, not at index 3. Callers keep this right by always passing
		// the next index in order.
		if (columns.size() > column)
			columns.get(column).setWidth(width);
		else
			columns.add(new Column(width));
	}

	/**
	 * Return an iterator that iterates over the display lines in the formatter
	 */
	@Override
	public Iterator<String> iterator()
	{
		// Create a scanner for the output, then return an iterator over it
		Scanner scanner = new Scanner(toString());
		// Only "\n" splits lines, so on platforms whose println writes "\r\n" each line keeps a
		// trailing "\r".
		scanner.useDelimiter("\\n");
		// Scanner is returned directly, so remove() is not supported and each call renders the
		// whole table again.
		return scanner;
	}

	/**
	 * Return the entire table as a single string
	 */
	@Override
	public String toString()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		print(out);
		return out.toString();
	}

	/**
	 * Return a single row of the given values, formatted to match this
	 * formatter's columns. This allows the user to build rows over time
	 * and still have them match the format of this table
	 *
	 * @param values The table cells to build into a string
	 */
	public String toString(Object[] values)
	{
		// Build the row of cells
		List<Cell> row = new ArrayList<Cell>();
		for (Object value : values)
		{
			// Create and add the cell to the row
			Cell cell = new Cell(value != null ? value.toString() : null);
			row.add(cell);
		}

		// If there's no formatting, then create the basic formatting string
		if (rowFormat == null)
			initRowFormatting();

		// Render the row using the basic formatting
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		printRow(new PrintStream(out), rowFormat, row);
		return out.toString();
	}

	/**
	 * Send output to System.out, overriding the default table output.
	 */
	public void print()
	{
		print(System.out);
	}

	/**
	 * Send output to the stream, overriding the default table output.
	 */
	public void print(OutputStream stream)
	{
		print(stream, 0, 0);
	}

	/**
	 * Send output to the stream, overriding the default table output.
	 */
	public void print(OutputStream stream, int linesBefore, int linesAfter)
	{
		PrintStream out = new PrintStream(stream);

		// Commit the active row if there is one
		int row = 0;
		// The pending row is committed before the formats are built, so its widths and line count
		// are counted in this output.
		startRow();

		// Build the output format
		initRowFormatting();

		// Display any lines preceeding the table
		while (linesBefore-- > 0)
			out.println();

		if (!rows.isEmpty())
		{
			if (hasHeader)
			{
				// Print the column headers, then increment the row count
				if (displayHeader)
					printRow(out, rowFormat, rows.get(row));
				// The header row is skipped even when hidden, so it is never printed as data.
				row++;
			}

			// This line is printed even without a header row, as long as rows exist, a separator
			// character is set and displayHeader is true.
			if (hasHeaderSeparator && displayHeader)
			{
				// Add a format for each separator
				List<String> values = new ArrayList<String>();
				for (String format : columnFormats)
					values.add(String.format(format, headerSeparator)
							.replace(' ', headerSeparator));

				// Display the row separator with according columns
				if (headerColumnSeparator != null)
					out.println(indent + StringUtils.
							join(headerColumnSeparator, values));
				else
					out.println(indent + StringUtils.
							join(columnSeparator, values));
			}

			while (row < rows.size())
				printRow(out, rowFormat, rows.get(row++));
		}

		// Display any lines following the table
		while (linesAfter-- > 0)
			out.println();
	}

	/**
	 * Print a row using the given format
	 *
	 * @param out The stream to print the table to
	 * @param format The formatting string to apply to the row
	 * @param cells The cells to display
	 */
	private void printRow(PrintStream out, String format, List<Cell> cells)
	{
		/*
		 * Process the cell into a list of values with equal line counts to
		 * display. This is done to sync the cell line counts, and therefore
		 * prevent any row data overflow. We already know the row width, but
		 * multi-line/column won't work without this sync.
		 */
		List<String> values = new ArrayList<String>();
		int lines = 0;
		for (Cell cell : cells)
		{
			// The row must have as many lines as the largest cell
			if (cell.getLineCount() > lines)
				lines = cell.getLineCount();
		}
		// A row with no lines still prints one line, so a row of null cells takes up space in the
		// output.
		if (lines < 1)
			lines = 1;
		for (int line = 0; line < lines; line++)
		{
			// Go through the array and collect each line value
			values.clear();
			for (Cell cell : cells)
			{
				// Note that cells don't need to be the same height
				values.add(cell.getLine(line, ""));
			}

			// Pad the cells we have to the column count
			while (values.size() < columns.size())
				values.add("");

			// And print the line
			printLine(out, format, values);
		}
	}

	/**
	 * Print a line using the given format
	 *
	 * @param out The stream to print the table to
	 * @param format The formatting string to apply to the row
	 * @param values The values to display
	 */
	private void printLine(PrintStream out, String format, List<String> values)
	{
		// Trailing padding is removed from each printed line
		out.println(StringUtils.trimEnd(String.format(format, values.toArray())));
	}

	/**
	 * Column width and alignment
	 */
	static public class Column
	{
		/**
		 * Desired alignment of the column
		 */
		static public enum Align
		{
			/**
			 * Left align the data
			 */
			LEFT,

			/**
			 * Right align the data
			 */
			RIGHT
		}

		/**
		 * Default alignment for columns if an alignment is not specified
		 */
		public static Align defaultAlignment = Align.LEFT;

		/**
		 * The column width
		 */
		int width;

		/**
		 * The column alignment
		 */
		Align alignment;

		/**
		 * Create a simple column
		 */
		public Column()
		{
			this(1, defaultAlignment);
		}

		/**
		 * Create a simple column of the given width
		 */
		public Column(int width)
		{
			this(width, defaultAlignment);
		}

		/**
		 * Set the default alignment for new columns
		 *
		 * @param alignment The default alignment to use
		 */
		public static void setDefaultAlignment(Align alignment)
		{
			defaultAlignment = alignment;
		}

		/**
		 * Create a simple column of the given width and alignment
		 */
		public Column(int width, Align alignment)
		{
			// A width of zero or less becomes 1, because a "%0s" or "%-0s" format would throw in
			// String.format.
			this.width = width > 0 ? width : 1;
			this.alignment = alignment;
		}

		/**
		 * Return the width of the column
		 *
		 * @return The current column width
		 */
		public int getWidth()
		{
			return width;
		}

		/**
		 * Set the column width, only widening the column
		 *
		 * @param width The column width to set
		 */
		public void setWidth(int width)
		{
			// Widths only grow here; only clearWidth can shrink a column, so the widest cell ever
			// added sets the width until clear is called.
			if (width > this.width)
				this.width = width;
		}

		/**
		 * Clear the width back to a default
		 */
		public void clearWidth()
		{
			this.width = 1;
		}

		/**
		 * Return the column alignment
		 *
		 * @return The current column alignment
		 */
		public Align getAlignment()
		{
			return alignment;
		}

		/**
		 * Set the column alignment
		 *
		 * @param alignment The column alignment to set
		 */
		public void setAlignment(Align alignment)
		{
			this.alignment = alignment;
		}
	}

	/**
	 * Represents an individual cell in the table formatter
	 */
	static public class Cell implements Comparable<Cell>
	{
		/**
		 * Lines of data within the cell
		 */
		List<String> lines = new ArrayList<String>();

		/**
		 * The current width of the cell
		 */
		int width = 0;

		/**
		 * Create a simple cell
		 */
		public Cell()
		{
			// Nothing to do
		}

		/**
		 * Create a simple cell object
		 *
		 * @param value The table cell value to add to the cell
		 */
		public Cell(String value)
		{
			this(value, true);
		}

		/**
		 * Create a simple cell object
		 *
		 * @param value The table cell value to add to the cell
		 * @param trim Whether to trim leading and trailing whitespace of each line
		 */
		public Cell(String value, boolean trim)
		{
			add(value, trim);
		}

		/**
		 * Clear the content from the cell for rebuilding
		 */
		public void clear()
		{
			lines.clear();
			this.width = 0;
		}

		/**
		 * Add a new line to the cell, if there is already content in the cell,
		 * this value will be appended.
		 *
		 * @param value The table cell value to add to the cell
		 */
		public void add(String value)
		{
			add(value, true);
		}

		/**
		 * Add a multi-line value to the cell
		 *
		 * @param value The table cell value to add to the cell
		 * @param trim Whether to trim leading and trailing whitespace of each line
		 */
		public void add(String value, boolean trim)
		{
			// Massage the string
			String s;
			// Only trailing whitespace is cut before splitting, so a value ending in "\n" adds no
			// empty last line, while inner blank lines are kept.
			if (value != null)
				s = StringUtils.trimEnd(value);
			else
			{
				// A null nullValue means a null cell gets no lines and width 0, so it counts as
				// zero lines and prints as blank padding.
				if (nullValue == null)
					return;
				s = nullValue;
			}

			// Chop into lines
			for (String line : s.split("\n"))
			{
				// The width is measured on the untrimmed line, so with trim on a line "  ab"
				// stores "ab" but still widens the column to 4.
				lines.add(trim ? line.trim(): line);
				int len;
				if ((len = line.length()) > width)
					width = len;
			}
		}

		/**
		 * Return the width of the cell
		 *
		 * @return The current cell width
		 */
		public int getWidth()
		{
			return this.width;
		}

		/**
		 * Return the number of lines in the cell
		 *
		 * @return The number of lines in the cell
		 */
		public int getLineCount()
		{
			return lines.size();
		}

		/**
		 * Return the lines of the cell
		 *
		 * @return The lines in the cell
		 */
		public List<String> getLines()
		{
			return lines;
		}

		/**
		 * Return the specified line, or null if doesn't exist
		 *
		 * @param line The line index required
		 * @return The line in the cell
		 */
		public String getLine(int line)
		{
			return getLine(line, null);
		}

		/**
		 * Return the specified line, or the default value if doesn't exist
		 *
		 * @param line The line index required
		 * @param emptyValue The default value to return if line index is beyond
		 * the valid range of the cell lines.
		 * @return The line in the cell
		 */
		public String getLine(int line, String emptyValue)
		{
			return line >= 0 && line < lines.size() ? lines.get(line) :
				emptyValue;
		}

		@Override
	    public String toString()
	    {
			return StringUtils.join("\n", lines);
	    }

		@Override
	    public boolean equals(Object obj)
	    {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj instanceof Cell)
				return compareTo((Cell)obj) == 0;
			// A non-Cell is equal when its string form matches the joined lines, so this is not
			// symmetric with that object's equals. hashCode is not overridden, so these cells do
			// not hash consistently with equals.
			return toString().equals(obj.toString());
	    }

		@Override
	    public int compareTo(Cell that)
	    {
			if (this == that)
				return 0;

			int i, j;

			// Check the line counts
			if (this.lines.size() != that.lines.size())
				return this.lines.size() - that.lines.size();

			// Check the individual lines
			for (i = 0; i < this.lines.size(); i++)
			{
				if ((j = this.lines.get(i).compareTo(that.lines.get(i))) != 0)
					return j;
			}

			// Everything matches
			return 0;
	    }
	}
}
