package obvatia.dal.garment;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractStdInventory;
import obvatia.exceptions.ServerArchipelException;

/**
 * The standard inventories of customers (STANDARDINVENTORY: the products, with their emblem
 * template, of the customers' wearer functions), written with a contract's wearer function copied
 * to a customer, read for the route assistant.
 */
@Repository
public class PDStandardInventory implements IPDStandardInventory
{
	/** One row (column name to value: CUSTOMER_ID, WEARERFUNCTION_ID, PRODUCT_ID, EMBLEMTEMPLATE_ID) per product of a wearer function of the customers. */
	@Override
	public List getAllStandardInventoryForRA(List<Long> customerIDs) throws ServerArchipelException
	{
		// A null or empty list returns an empty list without a query, since "in ()" would not be
		// valid SQL.
		if ( customerIDs == null || customerIDs.isEmpty() )
			return new ArrayList<>();
		// One placeholder per ID; three IDs give "?, ?, ?". The IDs are bound in list order.
		String in = String.join(", ", Collections.nCopies(customerIDs.size(), "?"));
		return new ArrayList<>(GarmentJdbc.queryList("select WF.CUSTOMER_ID, SI.WEARERFUNCTION_ID, SI.PRODUCT_ID, SI.EMBLEMTEMPLATE_ID from STANDARDINVENTORY SI "
				+ "join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = SI.WEARERFUNCTION_ID where WF.CUSTOMER_ID in (" + in + ") "
				+ "order by WF.CUSTOMER_ID, SI.WEARERFUNCTION_ID, SI.PRODUCT_ID", PDStandardInventory::row, customerIDs.toArray()));
	}

	/** Inserts the lines flagged for insert as the wearer function's products, each with the customer's emblem template it stands for. */
	@Override
	public void createAll(long wearerFunctionID, List<ContractStdInventory> inventories) throws ServerArchipelException
	{
		// A null list inserts nothing. Lines with any flag other than 'I' are skipped.
		for ( ContractStdInventory si : inventories == null ? new ArrayList<ContractStdInventory>() : inventories )
			if ( si.getDbFlag() == 'I' )
				GarmentJdbc.update("insert into STANDARDINVENTORY (WEARERFUNCTION_ID, PRODUCT_ID, EMBLEMTEMPLATE_ID) values (?, ?, ?)", wearerFunctionID,
						si.getProduct() != null ? si.getProduct().getID() : null, si.getEmblemTemplate() != null ? si.getEmblemTemplate().getID() : null);
	}

	/** The row as column name to value. */
	static Map<String, Object> row(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		Map<String, Object> row = new LinkedHashMap<>();
		// Keys are the column labels the driver reports. LinkedHashMap keeps them in select order.
		for ( int i = 1; i <= md.getColumnCount(); i++ )
			row.put(md.getColumnLabel(i), rs.getObject(i));
		return row;
	}
}
