/*
 * Reads the contract purchase orders of the incoming EDI file from EDI_I_CONTRACTPO and removes
 * them once handled. Headers come back with the count of their lines. The lines of one order are
 * read by order number, and deleting by that number removes the header together with its lines.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The contract purchase orders of the incoming EDI file waiting to be imported (EDI_I_CONTRACTPO):
 * record type 1 is an order's header, type 2 one of its lines, both keyed by the USPS order number.
 */
@Repository
public class PDEDI_I_ContractPO implements IPDEDI_I_ContractPO
{
	@Override
	public ArrayList<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException
	{
		ArrayList<DTOEDI_I_ContractPOHeader> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The subquery counts the type 2 rows with the same order number, so each header
			// carries its number of lines. Headers come out by order date, then order number.
			stmt = Transaction.getConnection().prepareStatement("select H.USPSORDERNUMBER, H.CONTRACTNUMBER, H.ORDERDATE, H.FEDSTRIPNUMBER, H.TOTALVALUE,"
					+ " (select count(*) from EDI_I_CONTRACTPO L where L.RECORDTYPEID = 2 and L.USPSORDERNUMBER = H.USPSORDERNUMBER)"
					+ "  from EDI_I_CONTRACTPO H where H.RECORDTYPEID = 1 order by H.ORDERDATE, H.USPSORDERNUMBER");
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				int index = 1;
				DTOEDI_I_ContractPOHeader header = new DTOEDI_I_ContractPOHeader();
				header.setUspsOrderNumber(rs.getString(index++));
				header.setContractNumber(rs.getString(index++));
				header.setOrderDate(rs.getDate(index++));
				header.setFedstripNumber(rs.getString(index++));
				header.setTotalValue(rs.getDouble(index++));
				// The last column is the line count from the subquery.
				header.setLineCount(rs.getInt(index));
				list.add(header);
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public ArrayList<DTOEDI_I_ContractPOLine> getContractPOLinessAwaitingImport(String uspsOrderNumber) throws ServerArchipelException
	{
		ArrayList<DTOEDI_I_ContractPOLine> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Returns only line records (type 2) of the given order, sorted by line number. An
			// unknown number gives an empty list.
			stmt = Transaction.getConnection().prepareStatement("select USPSORDERNUMBER, USPSORDERLINE, ITEMCODE, DESCRIPTION, QUANTITY, UNITPRICE, UNITOFMEASURE"
					+ "  from EDI_I_CONTRACTPO where RECORDTYPEID = 2 and USPSORDERNUMBER = ? order by USPSORDERLINE");
			stmt.setString(1, uspsOrderNumber);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				int index = 1;
				DTOEDI_I_ContractPOLine line = new DTOEDI_I_ContractPOLine();
				line.setUspsOrderNumber(rs.getString(index++));
				line.setUspsOrderLine(rs.getInt(index++));
				line.setItemCode(rs.getString(index++));
				line.setDescription(rs.getString(index++));
				line.setQuantity(rs.getLong(index++));
				line.setUnitPrice(rs.getDouble(index++));
				line.setUnitOfMeasure(rs.getString(index));
				list.add(line);
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Matches on the order number alone, so the header and all its lines are deleted
			// together.
			stmt = Transaction.getConnection().prepareStatement("delete from EDI_I_CONTRACTPO where USPSORDERNUMBER = ?");
			stmt.setString(1, uspsOrderNumber);
			stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
