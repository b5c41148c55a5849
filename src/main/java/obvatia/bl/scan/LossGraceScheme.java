/*
 * A persistent description type that adds no fields; both constructors hand their argument to the
 * superclass.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class LossGraceScheme extends PersistentObjectDesc
{
	public LossGraceScheme()
	{
		super();
	}

	public LossGraceScheme(long id)
	{
		super(id);
	}
}
