package obvatia.dal.product;

import java.sql.PreparedStatement;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.product.Intrastat;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;

/** The intrastat goods codes of products (INTRASTAT, descriptions in INTRASTAT_DESC), loaded with the product that refers to it. */
@Repository
public class PDIntrastat extends PersistenceDelegate<Intrastat>
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDIntrastat(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// Only the id is selected, because the intrastat data lives in its descriptions.
		LOAD = "select INTRASTAT_ID from INTRASTAT where INTRASTAT_ID = ?";
		TABLENAME = "INTRASTAT";
		TABLENAME_ID = "INTRASTAT_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// This runs after construction, so the injected helper is pointed at INTRASTAT_DESC before
		// any load.
		pdDescriptionObject.initialize("INTRASTAT_DESC");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Intrastat po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// the row must be there; the code is named by its descriptions
		reload(stmt, po).close();
		// Descriptions are read after the row's result set has been closed.
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}
}
