/*
 * Mutable bean for a print form layout: a code plus a link to one statement layout.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** A form layout (FORMLAYOUT) used to print documents. */
public class FormLayout extends PersistentObject
{
	/**
	 * Null until set; the getter then returns that same object.
	 */
	private FormLayoutStatement formLayoutStatement;


	public FormLayout()
	{
	}

	public FormLayout(long id)
	{
		super(id);
	}

	public FormLayoutStatement getFormLayoutStatement()
	{
		return formLayoutStatement;
	}

	public void setFormLayoutStatement(FormLayoutStatement formLayoutStatement)
	{
		this.formLayoutStatement = formLayoutStatement;
	}

	private String code;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
