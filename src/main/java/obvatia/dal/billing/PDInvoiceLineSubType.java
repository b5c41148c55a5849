package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.customer.Language;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The subtypes of invoice line types (table INVOICELINESUBTYPE) with their descriptions in the plant's
 * language (INVOICELINESUBTYPE_DESC).
 */
@Repository
public class PDInvoiceLineSubType extends PersistenceDelegate<InvoiceLineSubType> implements IPDInvoiceLineSubType
{
	/** invoice line type of overuse (material billing) lines */
	private static final int TYPE_OVERUSE = 11;
	/** invoice line type of loss and damage (ruin) charges */
	private static final int TYPE_RUIN = 10;

	public PDInvoiceLineSubType()
	{
		REMOVE = "delete from INVOICELINESUBTYPE where INVOICELINESUBTYPE_ID = ?";
		TABLENAME = "INVOICELINESUBTYPE";
		TABLENAME_ID = "INVOICELINESUBTYPE_ID";
	}

	/** The subtypes from min to max of the line type (its type number), described in the language. */
	@Override
	public ArrayList<InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax,
			long plantLanguageID) throws ServerArchipelException
	{
		// min and max are both inclusive, since the query uses between; 1 to 3 gives subtypes 1, 2
		// and 3.
		return subtypes(invoicelineType, invoicelineSubTypeMin, invoicelineSubTypeMax, plantLanguageID);
	}

	/** The subtypes of overuse lines, described in the language. */
	@Override
	public List<InvoiceLineSubType> getSubtypesForOveruse(long customerID, long productID, long sizeID, long finishingMethodID, long plantLanguageID)
			throws ServerArchipelException
	{
		// Integer.MIN_VALUE to MAX_VALUE makes the between test take every subtype of the type.
		return subtypes(TYPE_OVERUSE, Integer.MIN_VALUE, Integer.MAX_VALUE, plantLanguageID);
	}

	/** The subtypes of loss and damage charges, described in the language. */
	@Override
	public List<InvoiceLineSubType> getSubtypesForRuin(long plantLanguageID) throws ServerArchipelException
	{
		return subtypes(TYPE_RUIN, Integer.MIN_VALUE, Integer.MAX_VALUE, plantLanguageID);
	}

	private static ArrayList<InvoiceLineSubType> subtypes(int type, int min, int max, long languageID) throws ServerArchipelException
	{
		ArrayList<InvoiceLineSubType> subtypes = new ArrayList<>();
		// The left join keeps a subtype that has no description in the language, with a null
		// description.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select ILS.INVOICELINESUBTYPE_ID, ILS.SUBTYPE, D.DESCRIPTION "
				+ "from INVOICELINESUBTYPE ILS join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = ILS.INVOICELINETYPE_ID "
				+ "left outer join INVOICELINESUBTYPE_DESC D on D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID and D.LANGUAGE_ID = ? "
				+ "where ILT.TYPE = ? and ILS.SUBTYPE between ? and ? order by ILS.SUBTYPE"))
		{
			// The language placeholder in the join comes before the type and range placeholders in
			// the where clause.
			stmt.setLong(1, languageID);
			stmt.setInt(2, type);
			stmt.setInt(3, min);
			stmt.setInt(4, max);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					InvoiceLineSubType subtype = new InvoiceLineSubType(rs.getLong(1));
					subtype.setSubtype(rs.getInt(2));
					subtype.setAllDescriptions(new Language(languageID), rs.getString(3));
					subtypes.add(subtype);
				}
			}
		}
		catch ( SQLException e)
		{
			// handle may throw; if it returns, the list holds the subtypes read before the
			// failure.
			ExceptionHandlerServer.handle(e);
		}
		return subtypes;
	}
}
