package obvatia.dal.product;

import java.sql.PreparedStatement;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.product.ProvisionGroup;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;

/** The provision groups of products (PROVISIONGROUP, descriptions in PROVISIONGROUP_DESC), loaded with the product that refers to it. */
@Repository
public class PDProvisionGroup extends PersistenceDelegate<ProvisionGroup>
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDProvisionGroup(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// Only the id is selected, since loadInfo reads nothing from the row but closes the result
		// at once.
		LOAD = "select PROVISIONGROUP_ID from PROVISIONGROUP where PROVISIONGROUP_ID = ?";
		TABLENAME = "PROVISIONGROUP";
		TABLENAME_ID = "PROVISIONGROUP_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Ties the injected helper to PROVISIONGROUP_DESC once the bean is built, before any
		// description is loaded.
		pdDescriptionObject.initialize("PROVISIONGROUP_DESC");
	}

	/**
	 * Binds the id, lets reload check that the row is there, then takes the descriptions from the
	 * helper; nothing else is read from the row.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ProvisionGroup po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// the row must be there; the group is named by its descriptions
		reload(stmt, po).close();
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}
}
