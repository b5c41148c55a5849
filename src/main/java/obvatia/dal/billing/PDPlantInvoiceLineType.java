/*
 * Maintains which invoice line types each plant uses, with a sequence number and a print
 * suppression flag per link. getCollection reads the link rows in plant and sequence order, then
 * loads each invoice line type through the IPDInvoiceLineType bean. storeAll replaces a plant's
 * whole set by deleting its rows and creating one row per list entry. The table has no user or
 * timestamp columns, so create and store ignore the system user id.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The invoice line types a plant uses (PLANTINVOICELINETYPE), keyed by plant and invoice line type, with their sequence number and print suppression. */
@Repository
public class PDPlantInvoiceLineType extends PersistenceDelegate<PlantInvoiceLineType> implements IPDPlantInvoiceLineType
{
	public PDPlantInvoiceLineType()
	{
		CREATE = "insert into PLANTINVOICELINETYPE (PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER, SUPPRESSPRINTING) values (?, ?, ?, ?)";
		LOAD = "select SEQUENCENUMBER, SUPPRESSPRINTING from PLANTINVOICELINETYPE where PLANT_ID = ? and INVOICELINETYPE_ID = ?";
		STORE = "update PLANTINVOICELINETYPE set SEQUENCENUMBER = ?, SUPPRESSPRINTING = ? where PLANT_ID = ? and INVOICELINETYPE_ID = ?";
		TABLENAME = "PLANTINVOICELINETYPE";
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "plant":
				// Columns are unqualified because getCollection's query uses PLANTINVOICELINETYPE
				// without an alias.
				return "PLANT_ID";
			case "invoiceLineType":
				return "INVOICELINETYPE_ID";
			default:
				return null;
		}
	}

	/** The plants' invoice line types the criteria select (by plant), each with its invoice line type loaded. */
	@Override
	public ArrayList<PlantInvoiceLineType> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		ArrayList<PlantInvoiceLineType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select PLANT_ID, INVOICELINETYPE_ID, SEQUENCENUMBER, SUPPRESSPRINTING from PLANTINVOICELINETYPE" + (where != null ? " where " + where : "")
					+ " order by PLANT_ID, SEQUENCENUMBER, INVOICELINETYPE_ID");
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				PlantInvoiceLineType pilt = new PlantInvoiceLineType();
				pilt.setPlant(new obvatia.bl.plant.Plant(rs.getLong(1)));
				pilt.setInvoiceLineType(new InvoiceLineType(rs.getLong(2)));
				pilt.setSequenceNumber(rs.getInt(3));
				pilt.setSuppressPrinting(rs.getInt(4));
				result.add(pilt);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Invoice line types are loaded only after the finally has closed this result set and
		// statement, with one lookup per row through the bean fetched at call time.
		IPDInvoiceLineType pdInvoiceLineType = Main.getBean(IPDInvoiceLineType.class);
		for ( PlantInvoiceLineType pilt : result)
			pdInvoiceLineType.loadInfo(pilt.getInvoiceLineType());
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, PlantInvoiceLineType po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getPlant().getID());
		stmt.setLong(2, po.getInvoiceLineType().getID());
		stmt.setInt(3, po.getSequenceNumber());
		stmt.setInt(4, po.getSuppressPrinting());
		stmt.executeUpdate();
		// The key is the plant and invoice line type pair, so there is no generated id and 0 is
		// returned.
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, PlantInvoiceLineType po, long sysUserID) throws Exception
	{
		stmt.setInt(1, po.getSequenceNumber());
		stmt.setInt(2, po.getSuppressPrinting());
		stmt.setLong(3, po.getPlant().getID());
		stmt.setLong(4, po.getInvoiceLineType().getID());
		stmt.executeUpdate();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantInvoiceLineType po) throws Exception
	{
		stmt.setLong(1, po.getPlant().getID());
		stmt.setLong(2, po.getInvoiceLineType().getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setSequenceNumber(rs.getInt(1));
			po.setSuppressPrinting(rs.getInt(2));
		}
	}

	/** Whether the session's plant uses an invoice line type of the type. */
	@Override
	public boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select count(*) from PLANTINVOICELINETYPE PILT join INVOICELINETYPE ILT"
					+ " on ILT.INVOICELINETYPE_ID = PILT.INVOICELINETYPE_ID where PILT.PLANT_ID = ? and ILT.TYPE = ?");
			stmt.setLong(1, getSession().getCurrentPlantID());
			stmt.setInt(2, type);
			rs = stmt.executeQuery();
			// The count query always returns a row, so the result is simply whether the count is
			// above zero.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// When the handler returns instead of throwing, a failure reads as no such type.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The plant uses exactly the invoice line types of the list (PlantInvoiceLineType or InvoiceLineType). */
	@Override
	public void storeAll(long plantID, List invoiceLineTypes) throws ServerArchipelException
	{
		// All existing links of the plant are removed first. An entry left out of the list is
		// therefore dropped, and a null list just clears the plant.
		removeRecords("PLANTINVOICELINETYPE", "PLANT_ID", plantID);
		if ( invoiceLineTypes == null )
			return;
		for ( Object o : invoiceLineTypes)
		{
			// A PlantInvoiceLineType keeps its own sequence number and suppression flag. An
			// InvoiceLineType is wrapped in a new link that holds the defaults of a new
			// PlantInvoiceLineType.
			PlantInvoiceLineType pilt = o instanceof PlantInvoiceLineType ? (PlantInvoiceLineType) o : new PlantInvoiceLineType();
			if ( o instanceof InvoiceLineType )
				pilt.setInvoiceLineType((InvoiceLineType) o);
			// The plant always comes from plantID, overriding any plant already set on a passed
			// link.
			pilt.setPlant(new obvatia.bl.plant.Plant(plantID));
			createInfo(pilt);
		}
	}
}
