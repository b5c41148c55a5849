package obvatia.dal.product;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.PlantProductSettings;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

/** The per-plant settings of the products (PLANTPRODUCTSETTINGS, one row per plant and product); found by its product and plant. */
@Repository
public class PDPlantProductSettings extends PersistenceDelegate<PlantProductSettings> implements IPDPlantProductSettings
{
	public PDPlantProductSettings()
	{
		TABLENAME = "PLANTPRODUCTSETTINGS";
	}

	/** Loads the settings of the object's product at its plant; NoDataFoundException when the plant keeps none. */
	@Override
	public void load(PlantProductSettings pps) throws ServerArchipelException
	{
		List<Object[]> rows = GarmentJdbc.queryList("select nvl(MINAPPROVALQTY, 0), SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSETTINGS where PRODUCT_ID = ? and PLANT_ID = ?",
				rs -> new Object[] { rs.getInt(1), rs.getLong(2), rs.getTimestamp(3) }, pps.getProduct().getID(), pps.getPlant().getID());
		if ( rows.isEmpty() )
			throw new NoDataFoundException("No settings of product " + pps.getProduct().getID() + " at plant " + pps.getPlant().getID(), null);
		pps.setMinApprovalQty((Integer) rows.get(0)[0]);
		pps.setSystemUserID((Long) rows.get(0)[1]);
		pps.setTimestamp((Timestamp) rows.get(0)[2]);
	}
}
