package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Data handed to the client for an export: the column names and one row of values per record. */
public class DTOExportData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<String> columnNames = new ArrayList<>();
	/**
	 * Each Object[] is one row. Nothing checks that a row has as many values as there are column
	 * names.
	 */
	private List<Object[]> rows = new ArrayList<>();

	public List<String> getColumnNames()
	{
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames)
	{
		this.columnNames = columnNames;
	}

	public List<Object[]> getRows()
	{
		return rows;
	}

	public void setRows(List<Object[]> rows)
	{
		this.rows = rows;
	}
}
