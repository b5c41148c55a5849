package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A font for emblem lettering (EMBLEMFONT). */
public class EmblemFont extends PersistentObjectDesc
{
	public EmblemFont()
	{
	}

	public EmblemFont(long id)
	{
		super(id);
	}
}
