package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Merges activities with the same processing business unit, week, year and invoice line
	 * by adding up their billed quantity and amount.
	 */
	private ArrayList<InvoiceLineActivity> collapsLinesForUniqueConstraint(List<InvoiceLineActivity> invoiceLineActivities)
	{
		// Returns null, not an empty list, for null or empty input; callers must check for null.
		if(invoiceLineActivities == null || invoiceLineActivities.isEmpty()) return null;
		boolean removed = false;
		ArrayList<InvoiceLineActivity> lineCollapsed = new ArrayList<>();
		for (Iterator iterator = invoiceLineActivities.iterator(); iterator.hasNext();)
		{
			InvoiceLineActivity ila = (InvoiceLineActivity) iterator.next();
			boolean found = false;
			for(InvoiceLineActivity il:lineCollapsed)
			{
				// IDs, week and year are compared with ==, which only matches by value if these
				// getters return primitives. Every inner match adds to the collapsed entry, and an
				// entry merges all later activities with the same key, e.g. two activities of 3
				// and 2 units for the same unit, week, year and line end up as one entry of 5
				// units.
				if(ila.getProcessingBusinessUnit().getID() == il.getProcessingBusinessUnit().getID() && ila.getWeek() == il.getWeek() && ila.getYear() == il.getYear() 
						&& ila.getInvoiceLine().getID() == il.getInvoiceLine().getID() )
				{
					// The first activity of each key is itself kept in the result and mutated
					// here, so the caller's objects change as well.
					il.setBilledQty(il.getBilledQty() + ila.getBilledQty());
					il.setAmount(il.getAmount() + ila.getAmount());
					found = true;
				}
			}
			if(!found)
				lineCollapsed.add(ila);
		}
		
		return lineCollapsed;
	}
	
	private boolean hasInvoiceCurrency()
	{
		return (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
	}
	
	/**
	 * Inserts one INVOICELINECURRENCY row per element of invoiceLineCurrencies, all tied to
	 * invoiceLineID. The list is raw, so every element must be an InvoiceLineCurrency or the cast
	 * throws. An empty list inserts nothing. The connection belongs to the current Transaction, so
	 * only the statement is closed here and commit or rollback is left to the caller.
	 */
	@Override
	public void createInvoiceLineCurrency(long invoiceLineID, ArrayList invoiceLineCurrencies) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "insert into INVOICELINECURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP ) values (?, ?, ?, ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			Iterator it = invoiceLineCurrencies.iterator();
			while (it.hasNext())
			{
				InvoiceLineCurrency ilc = (InvoiceLineCurrency) it.next();

			    // Parameters are cleared for each row so no value from the previous element can
			    // leak into this insert.
			    stmt.clearParameters();
			    int index = 1;
			    stmt.setLong(index++, invoiceLineID);
			    stmt.setLong(index++, ilc.getCurrency().getID());
			    stmt.setInt(index++, ilc.getInvoiceCurrencyType());
			    stmt.setDouble(index++, ilc.getPrice());
			    stmt.setDouble(index++, ilc.getAmount());
			    stmt.setDouble(index++, ilc.getRepairPricePerMinute());
			    stmt.setLong(index++, getSysUserID());
			    // Each row gets its own timestamp taken at insert time, so rows of one call can
			    // differ by a few milliseconds.
			    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			    stmt.execute();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Inserts one INVOICELINEVARIOUSCURRENCY row per element, all under invoiceLineID, with the
	 * same single prepared statement reused. Every element must be an InvoiceLineVariousCurrency
	 * or the cast throws and the handler gets the exception; rows already executed in this call
	 * stay in the shared transaction connection.
	 */
	@Override
	public void createInvoiceLineVariousCurrency(long invoiceLineID, List invoiceLineCurrencies) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "insert into INVOICELINEVARIOUSCURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, OVERAMOUNT, VATAMOUNT, MINIMUMAMOUNT, MAXIMUMAMOUNT, PRICE, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			Iterator it = invoiceLineCurrencies.iterator();
			while (it.hasNext())
			{
				InvoiceLineVariousCurrency ilc = (InvoiceLineVariousCurrency) it.next();
				
			    stmt.clearParameters();
			    int index = 1;
			    stmt.setLong(index++, invoiceLineID);
			    stmt.setLong(index++, ilc.getCurrency().getID());
			    stmt.setInt(index++, ilc.getInvoiceCurrencyType());
			    stmt.setDouble(index++, ilc.getOverAmount());
			    stmt.setDouble(index++, ilc.getVatAmount());
			    stmt.setDouble(index++, ilc.getMinimumAmount());
			    stmt.setDouble(index++, ilc.getMaximumAmount());
			    stmt.setDouble(index++, ilc.getPrice());
			    stmt.setLong(index++, getSysUserID());
			    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			    stmt.execute();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Builds tax export lines for every invoice whose parent header is parentInvoiceHeaderID,
	 * ordered by invoice and then line number. The first parameter ties the tax group lookup to
	 * the parent header itself, so the tax group line is looked up on the parent invoice, not on
	 * each child invoice.
	 */
	@Override
	public List<DTOInvoiceLineRequest> getAllLinesForConsolidatedHUTaxExport(long parentInvoiceHeaderID, long languageID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceLineRequest> lines = new ArrayList<DTOInvoiceLineRequest>();

		try
		{
			// The registration unit is taken from the product first and, only when that gives no
			// row, from the weighing category; both descriptions are in languageID. The tax rate
			// subquery must return at most one row per tax group code, or the database raises an
			// error.
			String sqlStatement = "select  IL.INVOICELINE_ID, \n" + 
					"       IL.DESCRIPTION, \n" + 
					"       IL.PRICE, \n" + 
					"       IL.BILLEDQTY,\n" + 
					"       IL.AMOUNT,\n" + 
					"\t\t(select ILV.PERCENTAGE\n" + 
					"          from INVOICELINEVARIOUS ILV\n" + 
					"         where ILV.INVOICELINE_ID =\n" + 
					"               (select IL2.INVOICELINE_ID\n" + 
					"                  from INVOICELINE IL2\n" + 
					"                 where IL2.INVOICEHEADER_ID = ?\n" + 
					"                   and IL2.CODE = IL.TAXGROUPCODE)),\n" + 
					"\t\tCOALESCE((select RUDESC.DESCRIPTION\n" + 
					"          from REGISTRATIONUNIT      RU,\n" + 
					"               REGISTRATIONUNIT_DESC RUDESC,\n" + 
					"               PRODUCT               P,\n" + 
					"               INVOICELINEPRODUCT    ILP\n" + 
					"         where ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + 
					"           and P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"           and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"           and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n" + 
					"           and RUDESC.LANGUAGE_ID = ?),\n" + 
					"\t\t\t\t\t\t(select RUDESC.DESCRIPTION\n" + 
					"                   from REGISTRATIONUNIT      RU,\n" + 
					"                        REGISTRATIONUNIT_DESC RUDESC,\n" + 
					"                        WEIGHINGCATEGORY      WC,\n" + 
					"                        INVOICELINEPRODUCT    ILP\n" + 
					"                  where ILP.WEIGHINGCATEGORY_LINK_ID = WC.WEIGHINGCATEGORY_ID\n" + 
					"                    and WC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"                    and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n" + 
					"                    and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n" + 
					"                    and RUDESC.LANGUAGE_ID = ?))\n" + 
					"  from INVOICEHEADER IH, INVOICELINE IL, INVOICELINETYPE ILT \n" + 
					" where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID \n" + 
					"   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + 
					"   and ILT.TYPE <> ?\n" + 
					"   and IL.EXTEND = ?\n" + 
					"   and IH.PARENTINVOICEHEADER_ID = ? order by IL.INVOICEHEADER_ID, IL.LINENUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, parentInvoiceHeaderID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Lines of type 18 are left out and only lines with EXTEND = 'Y' are taken; the same
			// type value is used by the other exports and by updateInvoiceLinesWithNewContractPO.
			stmt.setInt(index++, 18);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, parentInvoiceHeaderID);

			// Line numbers in the export are renumbered from 1 in result order, so they need not
			// match IL.LINENUMBER.
			int lineNumber=1;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;

				DTOInvoiceLineRequest line = new DTOInvoiceLineRequest();
				line.setInvoiceLineID(rs.getLong(index++));
				line.setDescription(rs.getString(index++));
				line.setPrice(rs.getDouble(index++));
				line.setBilledQty(rs.getDouble(index++));
				line.setAmount(rs.getDouble(index++));
				// A missing tax group gives SQL NULL, which getDouble returns as 0.
				line.setTaxRate(rs.getDouble(index++));
				line.setRegistrationUnit(rs.getString(index++));
				line.setLineNumber(lineNumber++);
				lines.add(line);
			}
		}
		catch (Exception e)
		{
			// On failure the handler decides whether to throw; if it returns, the lines read so
			// far are returned.
			ExceptionHandlerServer.handle(e);

		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}
	
	/**
	 * Same export as the consolidated variant, but for the lines of the single invoice
	 * invoiceHeaderID, which also serves as the header for the tax group lookup.
	 */
	@Override
	public List<DTOInvoiceLineRequest> getAllLinesForRegularInvoicesHUTaxExport(long invoiceHeaderID, long languageID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceLineRequest> lines = new ArrayList<DTOInvoiceLineRequest>();

		try
		{
			String sqlStatement = "select IL.INVOICELINE_ID,\n" 
						+ "       IL.DESCRIPTION,\n"
						+ "       IL.PRICE,\n"
						+ "       IL.BILLEDQTY,\n"
						+ "       IL.AMOUNT,\n"
						+ "\t\t(select ILV.PERCENTAGE\n"
						+ "          from INVOICELINEVARIOUS ILV\n"
						+ "         where ILV.INVOICELINE_ID =\n"
						+ "               (select IL2.INVOICELINE_ID\n"
						+ "                  from INVOICELINE IL2\n"
						+ "                 where IL2.INVOICEHEADER_ID = ?\n"
						+ "                   and IL2.CODE = IL.TAXGROUPCODE)),\n"
						+ "\t\tCOALESCE((select RUDESC.DESCRIPTION\n"
						+ "          from REGISTRATIONUNIT      RU,\n"
						+ "               REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "               PRODUCT               P,\n"
						+ "               INVOICELINEPRODUCT    ILP\n"
						+ "         where ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n"
						+ "           and P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "           and RUDESC.LANGUAGE_ID = ?),\n"
						+ "\t\t\t\t\t\t(select RUDESC.DESCRIPTION\n"
						+ "                   from REGISTRATIONUNIT      RU,\n"
						+ "                        REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "                        WEIGHINGCATEGORY      WC,\n"
						+ "                        INVOICELINEPRODUCT    ILP\n"
						+ "                  where ILP.WEIGHINGCATEGORY_LINK_ID = WC.WEIGHINGCATEGORY_ID\n"
						+ "                    and WC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "                    and RUDESC.LANGUAGE_ID = ?))\n"
						+ "  from INVOICELINE IL, INVOICELINETYPE ILT\n" 
						+ " where IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID\n"
						+ "   and ILT.TYPE <> ?\n" 
						+ "   and IL.EXTEND = ?\n"
						+ "   and IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setInt(index++, 18);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, invoiceHeaderID);

			int lineNumber=1;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;

				DTOInvoiceLineRequest line = new DTOInvoiceLineRequest();
				line.setInvoiceLineID(rs.getLong(index++));
				line.setDescription(rs.getString(index++));
				line.setPrice(rs.getDouble(index++));
				line.setBilledQty(rs.getDouble(index++));
				line.setAmount(rs.getDouble(index++));
				line.setTaxRate(rs.getDouble(index++));
				line.setRegistrationUnit(rs.getString(index++));
				line.setLineNumber(lineNumber++);
				lines.add(line);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}
	
	/**
	 * Export lines of a credit invoice, each joined to the original line it credits through
	 * CREDITINVOICELINE_ID and to that line's earlier tax export row. Lines without an original
	 * line or without an export row are dropped by the inner join, and an original line with
	 * several export rows yields duplicates.
	 */
	@Override
	public List<DTOInvoiceLineRequest> getAllLinesForCreditedInvoicesHUTaxExport(long invoiceHeaderID, long creditedInvoiceHeaderID, long languageID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOInvoiceLineRequest> lines = new ArrayList<DTOInvoiceLineRequest>();

		try
		{
			String sqlStatement = "select IL.INVOICELINE_ID,\n" 
						+ "       IL.DESCRIPTION,\n"
						+ "       IL.PRICE,\n"
						+ "       IL.BILLEDQTY,\n"
						+ "       IL.AMOUNT,\n"
						+ "\t\t(select ILV.PERCENTAGE\n"
						+ "          from INVOICELINEVARIOUS ILV\n"
						+ "         where ILV.INVOICELINE_ID =\n"
						+ "               (select IL2.INVOICELINE_ID\n"
						+ "                  from INVOICELINE IL2\n"
						+ "                 where IL2.INVOICEHEADER_ID = ?\n"
						+ "                   and IL2.CODE = IL.TAXGROUPCODE)),\n"
						+ "\t\tCOALESCE((select RUDESC.DESCRIPTION\n"
						+ "          from REGISTRATIONUNIT      RU,\n"
						+ "               REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "               PRODUCT               P,\n"
						+ "               INVOICELINEPRODUCT    ILP\n"
						+ "         where ILP.PRODUCT_LINK_ID = P.PRODUCT_ID\n"
						+ "           and P.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "           and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "           and RUDESC.LANGUAGE_ID = ?),\n"
						+ "\t\t\t\t\t\t(select RUDESC.DESCRIPTION\n"
						+ "                   from REGISTRATIONUNIT      RU,\n"
						+ "                        REGISTRATIONUNIT_DESC RUDESC,\n"
						+ "                        WEIGHINGCATEGORY      WC,\n"
						+ "                        INVOICELINEPRODUCT    ILP\n"
						+ "                  where ILP.WEIGHINGCATEGORY_LINK_ID = WC.WEIGHINGCATEGORY_ID\n"
						+ "                    and WC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and RUDESC.REGISTRATIONUNIT_ID = RU.REGISTRATIONUNIT_ID\n"
						+ "                    and ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "                    and RUDESC.LANGUAGE_ID = ?)),\n"
						+ "\t\t  ORIGINALLINES.INVOICELINE_ID,\n"
						+ "       ILTAX.LINENUMBER,\n"
						+ "       (select max(LEXP.LINENUMBER)\n"
						+ "          from INVOICELINETAXEXPORT LEXP\n"
						+ "         where LEXP.INVOICEHEADER_ID = ?)\n"
						+ "  from INVOICEHEADER        IH,\n"
						+ "       INVOICELINE          IL,\n"
						+ "       INVOICELINETYPE      ILT,\n"
						+ "       INVOICELINE          ORIGINALLINES,\n"
						+ "       INVOICELINETAXEXPORT ILTAX\n"
						+ " where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
						+ "   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID\n"
						+ "   and ILTAX.INVOICELINE_ID = ORIGINALLINES.INVOICELINE_ID\n"
						+ "   and ORIGINALLINES.CREDITINVOICELINE_ID = IL.INVOICELINE_ID\n"
						+ "   and ILT.TYPE <> ?\n"
						+ "   and IL.EXTEND = ?\n" 
						+ "   and IH.INVOICEHEADER_ID = ?\n"
						+ " order by IL.LINENUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// creditedInvoiceHeaderID only feeds the max line number subquery; that column is
			// selected but not read into the DTO.
			stmt.setLong(index++, creditedInvoiceHeaderID);
			stmt.setInt(index++, 18);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, invoiceHeaderID);

			int lineNumber=1;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;

				DTOInvoiceLineRequest line = new DTOInvoiceLineRequest();
				line.setInvoiceLineID(rs.getLong(index++));
				line.setDescription(rs.getString(index++));
				line.setPrice(rs.getDouble(index++));
				line.setBilledQty(rs.getDouble(index++));
				line.setAmount(rs.getDouble(index++));
				line.setTaxRate(rs.getDouble(index++));
				line.setRegistrationUnit(rs.getString(index++));
				line.setOriginalInvoiceLineID(rs.getLong(index++));
				// The original line number comes from the earlier tax export, not from the
				// original invoice line.
				line.setOriginalLineNumber(rs.getInt(index++));
				line.setLineNumber(lineNumber++);
				lines.add(line);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);

		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/**
	 * Moves only the lines of invoiceHeaderID that point at contractPurchaseOrderID to
	 * newContractPurchaseOrderID; other orders on the same invoice are untouched.
	 */
	@Override
	public void changeContractPO(long contractPurchaseOrderID, long newContractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			try
			{
				String sqlStatement = "update INVOICELINE "
									+ "\t\tset CONTRACTPURCHASEORDER_ID = ?, "
									+ "\t\t \t\tSYSTEMUSER_ID = ?, "
									+ "\t\t \t\tTIMESTAMP = ? "
									+ " where CONTRACTPURCHASEORDER_ID = ? "
									+ "\t\tand INVOICEHEADER_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, newContractPurchaseOrderID);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, contractPurchaseOrderID);
				stmt.setLong(index++, invoiceHeaderID);

				stmt.executeUpdate();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
	}
	
	
	/**
	 * Assigns newContractPurchaseOrderID only to lines of the invoice that have no order yet,
	 * leaving lines already tied to an order and lines of type 18 alone. Running it twice changes
	 * nothing the second time, apart from user and timestamp when new unassigned lines appeared.
	 */
	@Override
	public void updateInvoiceLinesWithNewContractPO(long newContractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			try
			{
				String sqlStatement = "update INVOICELINE "
									+ "\t\tset CONTRACTPURCHASEORDER_ID = ?, "
									+ "\t\t \t\tSYSTEMUSER_ID = ?, "
									+ "\t\t \t\tTIMESTAMP = ? "
									+ " where INVOICEHEADER_ID = ? "
									+ "and INVOICELINETYPE_ID <> ? "
									+ "and CONTRACTPURCHASEORDER_ID is null ";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, newContractPurchaseOrderID);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, invoiceHeaderID);
				stmt.setInt(index++, 18);

				stmt.executeUpdate();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
	}
	
	
	/**
	 * sum over no rows gives SQL NULL, which getDouble returns as 0, the same as the fallback
	 * below.
	 */
	@Override
	public double getInvoiceAmountForPO(long contractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "select sum(IL.AMOUNT) from INVOICELINE IL where IL.CONTRACTPURCHASEORDER_ID = ? and IL.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPurchaseOrderID);
			stmt.setLong(2, invoiceHeaderID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getDouble(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0d;
	}
	
	/**
	 * Lists the lines of the invoice tied to the order as "number description amount", separated
	 * by "; ", in line number order. Oracle LISTAGG truncates with "..." instead of failing when
	 * the result is too long. The description uses the session language, not a parameter. With no
	 * matching lines the aggregate is NULL, so null may be returned; "" only comes back when the
	 * handler returns after an error.
	 */
	@Override
	public String getInvoiceLinesAndDescriptionConnectedToCPO(long contractPurchaseOrderID, long invoiceHeaderID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = " select LISTAGG(IL.LINENUMBER || ' ' || ILTD.DESCRIPTION || ' ' || IL.AMOUNT, '; ' " 
								+ " ON OVERFLOW TRUNCATE '...') within group (order by IL.LINENUMBER) "
								+ " from INVOICELINE IL, INVOICELINETYPE_DESC ILTD "
								+ " where IL.CONTRACTPURCHASEORDER_ID = ?  " 
								+ " and IL.INVOICEHEADER_ID = ?  "
								+ " and ILTD.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID  "
								+ " and ILTD.LANGUAGE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPurchaseOrderID);
			stmt.setLong(2, invoiceHeaderID);
			stmt.setLong(3, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getString(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return "";
	}
}
