/*
 * Loads a fabric by its id: the constructor sets the load query and the table and id names for the
 * inherited persistence code, and initialize binds the description helper to FABRIC_DESC after
 * injection. loadInfo binds the id, reads the code and display background from the row that reload
 * returns, and then fills in all descriptions through the helper.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.product.Fabric;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;

/** The fabrics of products (FABRIC, descriptions in FABRIC_DESC), loaded with the product that refers to it. */
@Repository
public class PDFabric extends PersistenceDelegate<Fabric>
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDFabric(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		LOAD = "select FABRIC_ID, CODE, DISPLAYBGCOLOR from FABRIC where FABRIC_ID = ?";
		TABLENAME = "FABRIC";
		TABLENAME_ID = "FABRIC_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("FABRIC_DESC");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Fabric po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			po.setCode(rs.getString(2));
			// DISPLAYBGCOLOR, column 3, is passed on unchanged as the display background string.
			po.setDisplayBackground(rs.getString(3));
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}
}
