package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine 
	{

	@Override
	public void updateAmount(long invoiceLineID, double amount) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
			{
			String sqlStatement = "UPDATE INVOICELINE SET AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// the set
			stmt.setDouble(1, amount);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			// the where
			stmt.setLong(4, invoiceLineID);

			stmt.execute();
			}
		catch (Exception ex)
			{
			ExceptionHandlerServer.handle(ex);
			}
		finally
			{
			DbUtils.close(stmt);
			}
		}	

	@Override
	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge) throws ServerArchipelException
		{
		updateAmountForSpecialChargeInvoiceLine(invoiceLineVarious, custSpecialCharge, 0);
		}

	@Override
	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, int roundTotalAmntInvoice) throws ServerArchipelException
		{
		updateAmountForSpecialChargeInvoiceLine(invoiceLineVarious, custSpecialCharge, roundTotalAmntInvoice, null, -1, false);
		}

	@Override
	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, int roundTotalAmntInvoice, GenericSpecialChargePrice currentPrice, long processBUid, boolean isPartlyCredited) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int decimals = invoiceLineVarious.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		try
			{
			String sqlStatement;
			double overAmount = 0;
			double amount, spcMinAmount = 0, spcMaxAmount = 0;

			// Sums the extended lines on the same invoice header that carry this special charge
			// code; with no such lines the sum reads as 0.
			sqlStatement = " SELECT SUM(A.AMOUNT) FROM INVOICELINE A, SPECIALCHARGEPERINVLINE " + " where SPECIALCHARGEPERINVLINE.INVOICELINE_ID = A.INVOICELINE_ID AND " + " SPECIALCHARGEPERINVLINE.SPECIALCHARGECODE = ? AND A.INVOICEHEADER_ID = ? AND A.EXTEND = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, invoiceLineVarious.getCode());
			stmt.setLong(2, invoiceLineVarious.getInvoiceHeader().getID());
			rs = stmt.executeQuery();

			if (rs.next())
				{
				overAmount = rs.getDouble(1);
				}

			// The charge is the line's percentage of the summed base, e.g. 5% of 1234.56 is
			// 61.728, stored as 61.73 at 2 decimals, or as 62 when roundTotalAmntInvoice is 3.
			amount = (roundTotalAmntInvoice == 3 ? ABSNumberUtils.round(invoiceLineVarious.getPercentage() * overAmount / 100, 0) : ABSNumberUtils.round(invoiceLineVarious.getPercentage() * overAmount / 100, decimals));

			// A price of -999 in either bound means the price sets no bound, so the bound comes
			// from the special charge itself. A bound taken from the price also switches on the
			// special charge's has-minimum or has-maximum flag.
			if (currentPrice != null)
				{
				if (currentPrice.getMinimumAmount() != -999)
					{
					spcMinAmount = currentPrice.getMinimumAmount();
					custSpecialCharge.setHasMinim(true);
					}
				else
					spcMinAmount = custSpecialCharge.getMinimumAmount();
				if (currentPrice.getMaximumAmount() != -999)
					{
					spcMaxAmount = currentPrice.getMaximumAmount();
					custSpecialCharge.setHasMaxim(true);
					}
				else
					spcMaxAmount = custSpecialCharge.getMaximumAmount();
				}
			else
				{
				if (custSpecialCharge.isHasMinim())
					spcMinAmount = custSpecialCharge.getMinimumAmount();
				if (custSpecialCharge.isHasMaxim())
					spcMaxAmount = custSpecialCharge.getMaximumAmount();
				}
			// A partly credited line keeps its plain percentage amount, with neither bound
			// applied.
			if (!isPartlyCredited)
				{
				if (custSpecialCharge.isHasMinim() && (amount < spcMinAmount) && overAmount != 0)
					{
					amount = spcMinAmount;
					}
				// The maximum is applied only when it is above the minimum, and it is applied
				// after the minimum, so it wins if both apply. For example, with minimum 10,
				// maximum 50 and an amount of 80, the amount becomes 50.
				if (custSpecialCharge.isHasMaxim() && (amount > spcMaxAmount) && spcMaxAmount > spcMinAmount && overAmount != 0)
					{
					amount = spcMaxAmount;
					}
				}
			// With nothing to charge on, the line is deleted rather than stored at 0. This happens
			// before any update, so the in-memory amount and the activity rows are left untouched.
			if (overAmount == 0)
				{
				sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, invoiceLineVarious.getID());
				stmt.execute();
				return;
				}

			DbUtils.close(stmt);

			// The base amount is written to the various row and the computed charge to the invoice
			// line row; both use the same line id.
			sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + " INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ? " + " WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setDouble(3, overAmount);
			stmt.setLong(4, invoiceLineVarious.getID());

			stmt.execute();

			DbUtils.close(stmt);

			sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + " INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ? " + " WHERE INVOICELINE.INVOICELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setDouble(3, amount);
			stmt.setLong(4, invoiceLineVarious.getID());

			stmt.execute();

			invoiceLineVarious.setAmount(amount);

			DbUtils.close(stmt);
			
			// The activity rows are only rebalanced when a processing unit is given. They take 0
			// decimals in whole-unit mode, otherwise two more than the currency's decimals.
			if (processBUid > 0)
				{
				updateOrInsertILA(invoiceLineVarious, processBUid, amount, (roundTotalAmntInvoice == 3 ? 0 : decimals+2));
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
		}	
	
	
	/**
	 * Spreads the change in the line amount over its activity rows so that they add up to the new
	 * amount. If the line has no activity rows, nothing is written. For example, rows totalling
	 * 100 with a new amount of 120 give the unit's row +20, or a new row of 20 when the unit has
	 * none.
	 */
	private void updateOrInsertILA(InvoiceLineVarious invoiceLineVarious, long processBUid, double amount, int decimals) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rsIla = null;
		
		String sqlStatement = "select ILA.INVOICELINEACTIVITY_ID, ILA.PROCESSINGBUSINESSUNIT_ID, ILA.YEAR, ILA.WEEK, ILA.AMOUNT "
		                    + " from INVOICELINEACTIVITY ILA where ILA.INVOICELINE_ID = ? order by ILA.PROCESSINGBUSINESSUNIT_ID, ILA.YEAR desc, ILA.WEEK desc";
		try
			{
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, invoiceLineVarious.getID());
			rsIla = stmt.executeQuery();
			
			InvoiceLineActivity ila = null;
			boolean existsILA = false;
			double totaAmountILA = 0;
			int year = 0, week = 0;
			// Rows come grouped by unit, with the newest year and week first. Each row matching
			// the unit overwrites ila, so the last matching row read is the one updated.
			while (rsIla.next())
				{
				totaAmountILA += rsIla.getDouble(5);
				if (rsIla.getLong(2) == processBUid)
					{
					ila = new InvoiceLineActivity(rsIla.getLong(1));
					ila.setProcessingBusinessUnit(new BusinessUnit(processBUid));
					ila.setYear(rsIla.getInt(3));
					ila.setWeek(rsIla.getInt(4));
					ila.setAmount(rsIla.getDouble(5));
					}
				else if (!existsILA)
					{
					year = rsIla.getInt(3);
					week = rsIla.getInt(4);
					}
				existsILA = true;
				}
			if (!existsILA)   // no activity lines for this invoice line
				return;
			
			DbUtils.close(stmt);
			
			if (ila == null)
				{
				sqlStatement = "insert into INVOICELINEACTIVITY (INVOICELINEACTIVITY_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
				stmt = con.prepareStatement(sqlStatement);
				long id = 0;
				
				// A failure to get the next id is reported as an SQLException carrying the
				// localized message, which the outer handler then processes.
				try
					{
					id = getTableNextID(con, "INVOICELINEACTIVITY");
					}
				catch (Exception ex)
					{
					throw new SQLException(getResourceBundle("InvoiceLineType_Res").getString("msgFail_to_get_nextID"));
					}
				stmt.setLong(1, id);
				stmt.setLong(2, invoiceLineVarious.getID());
				stmt.setLong(3, processBUid);
				stmt.setInt(4, year);
				stmt.setInt(5, week);
				// A new balancing row is given a billed quantity of 1.
				stmt.setDouble(6, 1);
				stmt.setDouble(7, ABSNumberUtils.round(amount-totaAmountILA, decimals));
				stmt.setLong(8, getSysUserID());
				stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
					
				stmt.execute();
				}
			else
				{
				sqlStatement = "UPDATE INVOICELINEACTIVITY ILA SET ILA.SYSTEMUSER_ID = ?, ILA.TIMESTAMP = ?, ILA.AMOUNT = ? WHERE ILA.INVOICELINE_ID = ? AND ILA.PROCESSINGBUSINESSUNIT_ID = ? AND ILA.YEAR = ? AND ILA.WEEK = ? ";
						
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, ABSNumberUtils.round(ila.getAmount() + amount - totaAmountILA, decimals));
				stmt.setLong(4, invoiceLineVarious.getID());
				stmt.setLong(5, processBUid);
				stmt.setLong(6, ila.getYear());
				stmt.setLong(7, ila.getWeek());

				stmt.execute();
				}
			}
		catch (Exception e)
			{
			ExceptionHandlerServer.handle(e);
			}
		finally
			{
			DbUtils.close(rsIla, stmt);
			}
		}
	
	@Override
	public InvoiceLineVarious getSpecialChargeInvoiceLine(String specialChargeCode, long invoiceHeaderID) throws ServerArchipelException
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
			{
			// Only lines of invoice line type 16 with the given code on the given header qualify.
			// When several match, the first row returned is used.
			String sqlStatement = " SELECT A.INVOICELINE_ID, B.PERCENTAGE " + " FROM INVOICELINE A, INVOICELINETYPE, INVOICELINEVARIOUS B" + " where A.CODE = ? AND A.INVOICELINETYPE_ID = INVOICELINETYPE.INVOICELINETYPE_ID " + "  AND INVOICELINETYPE.TYPE = ? AND A.INVOICEHEADER_ID = ? " + "  and B.INVOICELINE_ID = A.INVOICELINE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, specialChargeCode);
			stmt.setInt(2, 16);
			stmt.setLong(3, invoiceHeaderID);
			rs = stmt.executeQuery();

			InvoiceLineVarious ilv;
			if (rs.next())
				{
				ilv = new InvoiceLineVarious(rs.getLong(1));
				loadInfo(ilv);
				genericLoadInfo(ilv.getInvoiceLineType());
				ilv.setCode(specialChargeCode);
				}
			else
				{
				return null;
				}
			return ilv;
			}
		catch (Exception e)
			{
			ExceptionHandlerServer.handle(e);
			return null;
			}
		finally
			{
			DbUtils.close(rs, stmt);
			}
		}

	@Override
	public List<InvoiceLineProduct> getSoilCountInvLines(long invoiceHeaderID) throws ServerArchipelException 
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceLineProduct> al = new ArrayList<InvoiceLineProduct>();
		try 
			{
			// Type 1 lines always count. A type 2 line counts only when no type 1 line on the same
			// header has the same product, size definition and finishing method, so a product is
			// not listed twice. The results are ordered by product, then finishing method, then
			// size definition.
			String sqlStatement = "select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, " + 
																"INVLINEPROD.SIZEDEFINITION_LINK_ID, INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, " + 
																"INVLINEPROD.DELAYEDEVENEXCHANGE " +
													" from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " + 
													" where INVLINE.INVOICEHEADER_ID = ? " + 
													" and INVLINE.INVOICELINETYPE_ID = 1 " + 
													" and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID " + 
													" and INVLINEPROD.BILLINGMETHOD != 0 " +
													" and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " +
													" union all " + 
													"select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, " + 
													"INVLINEPROD.SIZEDEFINITION_LINK_ID, INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, " + 
													"INVLINEPROD.DELAYEDEVENEXCHANGE " +
													" from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " +
													" where INVLINE.INVOICEHEADER_ID = ? " + 
													" and INVLINE.INVOICELINETYPE_ID = 2 " + 
													" and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID " + 
													" and INVLINEPROD.BILLINGMETHOD != 0 " + 
													" and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " + 
													" and not exists " + 
													"(select * " + 
													" from INVOICELINE INVLINE1, INVOICELINEPRODUCT INVLINEPROD1 " + 
													" where INVLINE1.INVOICEHEADER_ID = ? " + 
													" and INVLINE1.INVOICELINETYPE_ID = 1 " + 
													" and INVLINE1.INVOICELINE_ID = INVLINEPROD1.INVOICELINE_ID " + 
													" and INVLINEPROD1.BILLINGMETHOD != 0 " + 
													" and INVLINEPROD1.PRODUCT_LINK_ID = INVLINEPROD.PRODUCT_LINK_ID " + 
													" and INVLINEPROD1.SIZEDEFINITION_LINK_ID = INVLINEPROD.SIZEDEFINITION_LINK_ID " + 
													" and INVLINEPROD1.FINISHINGMETHOD_ID = INVLINEPROD.FINISHINGMETHOD_ID " + 
													" and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " + 
													" )" + 
													"order by 2, 4, 3";
			
		
			stmt = con.prepareStatement(sqlStatement);
			// The header id is bound three times, once for each branch of the union and once for
			// the subquery.
			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, invoiceHeaderID);
			stmt.setLong(3, invoiceHeaderID);
			rs = stmt.executeQuery();
			
			while (rs.next()) 
				{
				InvoiceLineProduct invLineProduct = new InvoiceLineProduct();
				invLineProduct.setLineNumber(rs.getInt(1));
				invLineProduct.setProduct(new Product(rs.getLong(2)));
				invLineProduct.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				invLineProduct.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
				invLineProduct.setInventoryQty(rs.getDouble(5));
				invLineProduct.setDelayedEvenExchange(rs.getInt(6));
				
				al.add(invLineProduct);
				}
			return al;
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			// On failure the handler is called and null is returned, not an empty list.
			return null;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}
	
	@Override
	public double getSumOfAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException
		{
		SelectionCriteria sc = new SelectionCriteria();

		// This sums the extended lines of the header that are not of invoice line type 14.
		sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
		sc.addCondition("extend", 1, "Y", 9);
		sc.addCondition("invoiceLineType_id", 2, Integer.valueOf(14), 9);

		return getSumOfAmountsOrAdjustments(sc);
		}

		
	/**
	 * This method receives a SQL criteria object as an argument and returns as result a sum of all those total amounts that
	 * match all specified criteria. If the criteria argument is null this method will returns the sum of all total amounts.
	 */
	
	@Override
	public double getSumOfAmountsOrAdjustments(SelectionCriteria sc) throws ServerArchipelException 
		{
		// Each line is counted once. Lines with a zero amount, or with an adjustment reason, add
		// their adjusted amount; all other lines add their plain amount. A null criteria object
		// sums every invoice line.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		double totalAmounts = 0;
		try 
			{
			String sqlStatement = " select SUM(A.ADJUSTEDAMOUNT) from INVOICELINE A WHERE 0 = 0 ";
			String sqlWhere;
			if ((sqlWhere = getSQLWhere(sc)) != null)
				sqlStatement += "AND" + sqlWhere;
			
			// The same where clause is reused, so the criteria are bound again for the second
			// statement.
			stmt = con.prepareStatement(sqlStatement + " AND ( A.AMOUNT = 0 OR A.adjustmentreason_id is not null) ");
			
			if (sc != null)
				{
				doBindVariables(stmt, sc);
				}
			rs = stmt.executeQuery();
			if (rs.next()) 
				totalAmounts = rs.getDouble(1);
			rs.close();
			stmt.close();
			
			sqlStatement = " select SUM(A.AMOUNT) from INVOICELINE A WHERE 0 = 0 ";
			if (sqlWhere != null)
				sqlStatement += "AND" + sqlWhere;
			
			stmt = con.prepareStatement(sqlStatement + " AND A.AMOUNT != 0 AND nvl(A.adjustmentreason_id, 0) = 0 ");
			if (sc != null)
				{
				doBindVariables(stmt, sc);
				}
			rs = stmt.executeQuery();
			if (rs.next()) 
				totalAmounts += rs.getDouble(1);
			
			return totalAmounts;
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			return 0;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}
	
	@Override
	public boolean shouldAddMinInvAmountLine(double minInvoiceAmountPerCustomer, InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException 
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String sqlStatement = "";
		try 
			{
			double totalAmount = 0;
			
			// Sums the other minimum-relevant extended lines on the header. The line itself is
			// left out when it already has an id, so its stored amount is not counted next to the
			// in-memory amount added below.
			sqlStatement = " select SUM(IL.AMOUNT) from INVOICELINE IL WHERE " + 
										 "IL.INVOICEHEADER_ID = ? AND IL.SUBJECTTOMINIMUM = 'Y' and " + 
										 " IL.EXTEND = 'Y' ";
			
			if (invoiceLine.getID() > 0)
				sqlStatement += " AND IL.INVOICELINE_ID <> ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, invoiceLine.getInvoiceHeader().getID());
			
			if (invoiceLine.getID() > 0)
				stmt.setLong(2, invoiceLine.getID());
			
			rs = stmt.executeQuery();
			
			if (rs.next()) 
				totalAmount = rs.getDouble(1);

			// On delete the line's amount is not added back, so the check reflects the invoice
			// without it.
			if (invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc() && !isCalledForDelete)
				totalAmount += invoiceLine.getAmount();
			
			// A line is needed only when the total is from 0 up to, but not including, the
			// minimum. For example, with a minimum of 50, others at 30 and this line at 10, the
			// total is 40, so the answer is true. A negative total never asks for the line.
			if (totalAmount < 0 || totalAmount >= minInvoiceAmountPerCustomer)
				return false;
				
			return true;
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			return false;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}

	@Override
	public double getSumOfInvoiceLinePlusAdjustments(long invoiceHeaderID) throws ServerArchipelException 
		{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
			{
			
			// Only positive upward adjustments count, that is, an adjusted amount above the amount
			// on extended lines that have a reason and are not of type 14. A header with none
			// gives 0, because SUM over no rows reads as 0.
			stmt = con.prepareStatement(" select SUM(IL.ADJUSTEDAMOUNT-IL.AMOUNT) from INVOICELINE IL WHERE " + 
										 "IL.INVOICEHEADER_ID = ? AND IL.adjustmentreason_id is not null and " + 
												 " IL.ADJUSTEDAMOUNT-IL.AMOUNT > 0 and IL.EXTEND = 'Y' " + 
												 "  AND IL.INVOICELINETYPE_ID != 14");	
			
			stmt.setLong(1, invoiceHeaderID);
			
			
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return 0;
			return rs.getDouble(1);
			}
		catch (Exception e) 
			{
			ExceptionHandlerServer.handle(e);
			return 0;
			}
		finally 
			{
			DbUtils.close(rs, stmt);
			}
		}
	
	}
