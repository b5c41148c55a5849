package obvatia.dal.garment;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.SQSetInCirculation;
import obvatia.dal.PersistenceDelegate;

/**
 * The sets a customer has in circulation by the status quo (table SQSETINCIRCULATION): product,
 * size and finishing method; the invoicing holds it without reading from it.
 */
@Repository
public class PDSQSetInCirculation extends PersistenceDelegate<SQSetInCirculation> implements IPDSQSetInCirculation
{
	/**
	 * Only REMOVE and the table names are set here; no create, load or store statements are given.
	 */
	public PDSQSetInCirculation()
	{
		REMOVE = "delete from SQSETINCIRCULATION where SQSETINCIRCULATION_ID = ?";
		TABLENAME = "SQSETINCIRCULATION";
		TABLENAME_ID = "SQSETINCIRCULATION_ID";
	}
}
