package obvatia.bl.product;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/** Services on products and their use in customers' product lists. */
@Service
public class ProductService extends GenericService
{
	private IPDAutoSoilQuantity pdAutoSoilQuantity;

	/** Recalculates and stores the autosoil quantities of the product list line of the distribution point line, from today. */
	public void updateAutosoilForPLPC(long productListPerDistributionPointID) throws ServerArchipelException
	{
		// The start date is the current time, taken when the method is called and given as a
		// java.sql.Date.
		pdAutoSoilQuantity.updateAutosoilByProductListPerDistributionPointID(productListPerDistributionPointID,
				new Date(System.currentTimeMillis()), false);
	}

	/**
	 * The scheduled auto-soil recalculation of the plant: each distribution point line with
	 * rental quantity adjustments in the coming working days gets its autosoil quantities
	 * recalculated from its latest adjustment date; answers how many.
	 */
	public int recalculateAutoSoil(PlantProcess plantProcess) throws ServerArchipelException
	{
		// Keys are distribution point line ids and values are the dates to recalculate from. An
		// empty map means nothing is updated and 0 is returned.
		Map<Long, Date> lines = pdAutoSoilQuantity.getAutoSoilRecalculationProcessIterator(plantProcess);
		// Each line is updated separately. An exception on one line stops the loop, and the lines
		// before it stay updated.
		for (Map.Entry<Long, Date> line : lines.entrySet())
			pdAutoSoilQuantity.updateAutosoilByProductListPerDistributionPointID(line.getKey(), line.getValue(), false);
		// This is the number of lines found, which equals the number updated, since the loop
		// either finishes or throws.
		return lines.size();
	}

	/** The size billing group of the product's size, null when it has none. */
	public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		List<SizeBillingGroup> groups = GarmentJdbc.queryList("select SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.STANDARD from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG"
				+ " where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = ? and SBG.SIZEBILLINGGROUP_ID = PS.SIZEBILLINGGROUP_ID", rs -> {
					SizeBillingGroup group = new SizeBillingGroup(rs.getLong(1));
					group.setCode(rs.getString(2));
					// Only the exact string "Y" counts as standard; null or any other value means
					// not standard.
					group.setStandard("Y".equals(rs.getString(3)));
					return group;
				}, productID, sizeDefinitionID);
		// If several rows match, the first is used, and the query sets no order to decide which
		// one that is.
		return groups.isEmpty() ? null : groups.get(0);
	}

	/** The sizes of the product other than the star size ('*'), in their sequence. */
	public List<SizeDefinition> getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException
	{
		// Copied into a new ArrayList so the caller gets its own list. The <> test also leaves out
		// sizes whose CODE is null.
		return new ArrayList<>(GarmentJdbc.queryList("select SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTSIZE PS, SIZEDEFINITION SD"
				+ " where PS.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and SD.CODE <> ? order by PS.SEQUENCENUMBER", rs -> {
					SizeDefinition size = new SizeDefinition(rs.getLong(1));
					size.setCode(rs.getString(2));
					return size;
				}, productID, "*"));
	}
}
