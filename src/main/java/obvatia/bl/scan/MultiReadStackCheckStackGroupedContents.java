/*
 * A serializable pair of raw lists, contents and exceptions, whose element types the code leaves
 * open; the setters keep the caller's list object itself, so later changes to that list show
 * through the getters.
 */
package obvatia.bl.scan;

import java.util.ArrayList;
import java.io.Serializable;

public class MultiReadStackCheckStackGroupedContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList contents;

	public ArrayList getContents()
	{
		return contents;
	}

	public void setContents(ArrayList contents)
	{
		this.contents = contents;
	}

	private ArrayList exceptions;

	public ArrayList getExceptions()
	{
		return exceptions;
	}

	public void setExceptions(ArrayList exceptions)
	{
		this.exceptions = exceptions;
	}
}
