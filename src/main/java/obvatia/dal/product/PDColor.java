/*
 * Loads a color by its id: the constructor sets the load query and the table and id names that the
 * inherited persistence code uses, and initialize binds the description helper to COLOR_DESC once
 * injection is done. loadInfo binds the id, reads the code from the row that reload returns, and
 * then fills in all descriptions through the helper.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.product.Color;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;

/** The colors of products (COLOR, descriptions in COLOR_DESC), loaded with the product that refers to it. */
@Repository
public class PDColor extends PersistenceDelegate<Color>
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDColor(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		LOAD = "select COLOR_ID, CODE from COLOR where COLOR_ID = ?";
		TABLENAME = "COLOR";
		TABLENAME_ID = "COLOR_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("COLOR_DESC");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Color po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// Column 2 is CODE; column 1 holds the id that is already bound.
			po.setCode(rs.getString(2));
		}
		// The descriptions are read after the result set is closed, keyed by the same id, from the
		// table named in initialize.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}
}
