package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer employment links (table WEAREREMPLOYMENT_LINK): the copy of a wearer
 * employment's wearer and distribution point that history rows keep; its ID is the employment's.
 */
@Repository
public class PDWearerEmploymentLink extends PersistenceDelegate<WearerEmploymentLink> implements IPDWearerEmploymentLink
{
	private static final String SELECT = "select WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_LINK_ID, SEQUENCENUMBER, WEARERNUMBER, WEARERNAME, WEARERSEARCHNAME, "
			+ "SYSTEMUSER_ID, TIMESTAMP from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_LINK_ID = ?";

	public PDWearerEmploymentLink()
	{
		LOAD = SELECT;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerEmploymentLink po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static void read(ResultSet rs, WearerEmploymentLink po) throws SQLException
	{
		long id = rs.getLong(1);
		po.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
		id = rs.getLong(2);
		po.setDistributionPoint(rs.wasNull() ? null : new DistributionPointLink(id));
		po.setSequenceNumber(rs.getLong(3));
		po.setWearerNumber(rs.getLong(4));
		po.setWearerName(rs.getString(5));
		po.setWearerSearchName(rs.getString(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	/** Fills the link from its row on the connection; a link without a row is left as it is. */
	@Override
	public void loadRelatedInfo(Connection connection, WearerEmploymentLink link) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection.prepareStatement(SELECT);
			stmt.setLong(1, link.getID());
			rs = stmt.executeQuery();
			if ( rs.next() )
				read(rs, link);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills the wearer employment with what its invoice lines print, from its link row: its sequence
	 * number and its wearer's number and name. An employment without a link row is left as it is.
	 */
	@Override
	public void loadRelatedInfoForInvoice(WearerEmployment wearerEmployment) throws ServerArchipelException
	{
		if ( wearerEmployment == null )
			return;
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT))
		{
			stmt.setLong(1, wearerEmployment.getID());
			try (ResultSet rs = stmt.executeQuery())
			{
				if ( !rs.next() )
					return;
				wearerEmployment.setSequenceNumber((short) rs.getLong(3));
				if ( wearerEmployment.getWearer() == null )
					wearerEmployment.setWearer(new Wearer());
				wearerEmployment.getWearer().setWearerNumber(rs.getLong(4));
				wearerEmployment.getWearer().setFullName(rs.getString(5));
				wearerEmployment.getWearer().setSearchName(rs.getString(6));
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
