/*
 * Keeps the link rows between plants and invoice frequencies, each row also carrying a document
 * type. getCollection joins the links to INVOICEFREQUENCY. The private frequencies helper answers
 * the lookups by business unit, by plant and for the monthly frequency. Both read the frequency
 * through readFrequency, whose description is chosen for the session's language. Each query binds
 * the language id as its first parameter, ahead of any criteria or lookup values, because the
 * description sub-select sits in the column list before the WHERE.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The invoice frequencies a plant uses (PLANTINVOICEFREQUENCY), keyed by plant, invoice frequency
 * and document type (1 invoices, 2 statements).
 */
@Repository
public class PDPlantInvoiceFrequency extends PersistenceDelegate<PlantInvoiceFrequency> implements IPDPlantInvoiceFrequency
{
	/**
	 * The column order here is the order readFrequency reads from its start index: id, number,
	 * factory description, then the translated description from the sub-select.
	 */
	private static final String FREQUENCY_COLUMNS = "IFR.INVOICEFREQUENCY_ID, IFR.INVOICEFREQUENCYNUMBER, IFR.FACTORYDESCRIPTION, "
			+ getCFsDescriptionSubSelect("IFR.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY");

	public PDPlantInvoiceFrequency()
	{
		CREATE = "insert into PLANTINVOICEFREQUENCY (PLANT_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		// The update changes every row of the plant and frequency unless a row with the new
		// document type already exists, in which case only that row matches. With rows of types 1
		// and 2, storing 2 touches only the type 2 row. With a single type 1 row, storing 2 turns
		// it into type 2, so no duplicate plant, frequency and type row can arise.
		STORE = "update PLANTINVOICEFREQUENCY set DOCUMENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? and INVOICEFREQUENCY_ID = ?"
				+ " and (DOCUMENTTYPE = ? or not exists (select 1 from PLANTINVOICEFREQUENCY P where P.PLANT_ID = ? and P.INVOICEFREQUENCY_ID = ? and P.DOCUMENTTYPE = ?))";
		// Keyed by plant and frequency only, so when both document types exist loadInfo reads
		// whichever row the database returns first.
		LOAD = "select DOCUMENTTYPE, SYSTEMUSER_ID, TIMESTAMP from PLANTINVOICEFREQUENCY where PLANT_ID = ? and INVOICEFREQUENCY_ID = ?";
		TABLENAME = "PLANTINVOICEFREQUENCY";
	}

	@Override
	public long create(PreparedStatement stmt, PlantInvoiceFrequency po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getPlant().getID());
		stmt.setLong(2, po.getInvoiceFrequency().getID());
		stmt.setInt(3, po.getDocumentType());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The row has no generated id, so 0 is returned.
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, PlantInvoiceFrequency po, long sysUserID) throws Exception
	{
		stmt.setInt(1, po.getDocumentType());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getPlant().getID());
		stmt.setLong(5, po.getInvoiceFrequency().getID());
		stmt.setInt(6, po.getDocumentType());
		stmt.setLong(7, po.getPlant().getID());
		stmt.setLong(8, po.getInvoiceFrequency().getID());
		stmt.setInt(9, po.getDocumentType());
		// Zero rows means the plant has no link to the frequency at all. Whenever any link exists,
		// the condition lets at least one row match.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantInvoiceFrequency po) throws Exception
	{
		stmt.setLong(1, po.getPlant().getID());
		stmt.setLong(2, po.getInvoiceFrequency().getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setDocumentType(rs.getInt(1));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "plant":
				return "PIF.PLANT_ID";
			case "invoiceFrequency":
				return "PIF.INVOICEFREQUENCY_ID";
			case "documentType":
				return "PIF.DOCUMENTTYPE";
			default:
				return null;
		}
	}

	/** The plant's invoice frequencies the criteria select, with their invoice frequency (number and descriptions). */
	@Override
	public ArrayList<PlantInvoiceFrequency> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		ArrayList<PlantInvoiceFrequency> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select PIF.PLANT_ID, PIF.DOCUMENTTYPE, " + FREQUENCY_COLUMNS + " from PLANTINVOICEFREQUENCY PIF"
					+ " join INVOICEFREQUENCY IFR on IFR.INVOICEFREQUENCY_ID = PIF.INVOICEFREQUENCY_ID" + (where != null ? " where " + where : "")
					+ " order by IFR.INVOICEFREQUENCYNUMBER, PIF.DOCUMENTTYPE");
			// The language id goes first and the criteria bind from 2, matching the order of the
			// placeholders in the SQL text.
			stmt.setLong(1, getLanguageID());
			if ( where != null )
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				PlantInvoiceFrequency pif = new PlantInvoiceFrequency();
				pif.setPlant(new Plant(rs.getLong(1)));
				pif.setDocumentType(rs.getInt(2));
				pif.setInvoiceFrequency(readFrequency(rs, 3));
				result.add(pif);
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
		return result;
	}

	private long getLanguageID()
	{
		return getSession() != null && getSession().getCurrentLanguage() != null ? getSession().getCurrentLanguage().getID() : -1;
	}

	private static InvoiceFrequency readFrequency(ResultSet rs, int idx) throws SQLException
	{
		InvoiceFrequency frequency = new InvoiceFrequency(rs.getLong(idx++));
		frequency.setInvoiceFrequencyNumber(rs.getInt(idx++));
		frequency.setFactoryDescription(rs.getString(idx++));
		String description = rs.getString(idx);
		// A frequency without a description in the language shows its factory description instead.
		frequency.setDescription(description != null ? description : frequency.getFactoryDescription());
		return frequency;
	}

	/** The invoice frequencies of "join INVOICEFREQUENCY IFR ..." + fromWhere (the language bound first), by number. */
	private ArrayList<InvoiceFrequency> frequencies(String fromWhere, Object... params) throws ServerArchipelException
	{
		ArrayList<InvoiceFrequency> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct keeps each frequency once, even when the IN sub-select or a join in
			// fromWhere matches it several times.
			stmt = Transaction.getConnection().prepareStatement("select distinct " + FREQUENCY_COLUMNS + " from INVOICEFREQUENCY IFR " + fromWhere
					+ " order by IFR.INVOICEFREQUENCYNUMBER");
			stmt.setLong(1, getLanguageID());
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 2, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(readFrequency(rs, 1));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void removePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documenttype) throws ServerArchipelException
	{
		// All three key columns are given, so only the row of that document type is removed. The
		// plant's other document type for the same frequency stays.
		removeRecords("PLANTINVOICEFREQUENCY", List.of("PLANT_ID", "INVOICEFREQUENCY_ID", "DOCUMENTTYPE"), List.of(plantID, invoiceFrequencyID, documenttype));
	}

	/** The invoice frequencies of the plant of the business unit. */
	@Override
	public ArrayList getInvoiceFrequenciesForBDE(long buID) throws ServerArchipelException
	{
		// The plant is matched through BUSINESSUNIT.PLANT_ID. A business unit whose plant has no
		// links gives an empty list.
		return frequencies("where IFR.INVOICEFREQUENCY_ID in (select PIF.INVOICEFREQUENCY_ID from PLANTINVOICEFREQUENCY PIF join BUSINESSUNIT BU on BU.PLANT_ID = PIF.PLANT_ID"
				+ " where BU.BUSINESSUNIT_ID = ?)", buID);
	}

	/** The invoice frequencies of the plant the criteria name (the session's plant without one), for a combo box. */
	@Override
	public ArrayList getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException
	{
		SelectionCriteria.ConditionObject plant = sc != null ? sc.getConditionForField("plant") : null;
		// The plant condition's value is read as a Number, and its longValue is the plant id.
		long plantID = plant != null ? ((Number) plant.value).longValue() : getSession().getCurrentPlantID();
		return frequencies("where IFR.INVOICEFREQUENCY_ID in (select PIF.INVOICEFREQUENCY_ID from PLANTINVOICEFREQUENCY PIF where PIF.PLANT_ID = ?)", plantID);
	}

	@Override
	public List<InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException
	{
		return frequencies("where IFR.INVOICEFREQUENCY_ID in (select PIF.INVOICEFREQUENCY_ID from PLANTINVOICEFREQUENCY PIF where PIF.PLANT_ID = ?)",
				getSession().getCurrentPlantID());
	}

	/** The plant's monthly invoice frequency (number 110, as the run's message and the customer export name it) for the document type; null when the plant has none. */
	@Override
	public InvoiceFrequency getMonthlyInvoiceFrequencyForStatementGenerationProcess(long plantID, int documentType) throws ServerArchipelException
	{
		List<InvoiceFrequency> found = frequencies("where IFR.INVOICEFREQUENCYNUMBER = 110 and IFR.INVOICEFREQUENCY_ID in (select PIF.INVOICEFREQUENCY_ID"
				+ " from PLANTINVOICEFREQUENCY PIF where PIF.PLANT_ID = ? and PIF.DOCUMENTTYPE = ?)", plantID, documentType);
		// Every match has number 110, so with several matches the one returned is whichever of the
		// equal numbers the database lists first.
		return found.isEmpty() ? null : found.get(0);
	}
}
