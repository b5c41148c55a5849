/*
 * Maps the price rows of an emblem template line to EmblemTemplateLinePrice objects, as children
 * of that line under the PDPOChild base. The constructor supplies the insert, update, delete, load
 * and lock SQL, and create, store and loadInfo fill the prepared statements built from it. create
 * and store stamp each write with the system user and the current time. One read method fills
 * objects for both loadInfo and loadAll, so a single-row load and a list load give the same
 * fields. updatePriceForEmblemTemplateLineandStartDate changes a price by matching the parent,
 * start date and old value rather than the row ID.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The prices of emblem template lines (table EMBLEMTEMPLATELINEPRICE); a price applies from its start date until the next one starts. */
@Repository
public class PDEmblemTemplateLinePrice extends PDPOChild<EmblemTemplateLinePrice> implements IPDEmblemTemplateLinePrice
{
	/**
	 * This order fixes the insert placeholders in create and the column indexes 1 to 6 in read, so
	 * a column added here needs both changed.
	 */
	private static final String COLUMNS = "EMBLEMTEMPLATELINEPRICE_ID, EMBLEMTEMPLATELINE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP";

	public PDEmblemTemplateLinePrice()
	{
		// EMBLEMTEMPLATELINE_ID is not in the update, so a stored price stays under the line it
		// was created with and store ignores parentID.
		super("insert into EMBLEMTEMPLATELINEPRICE (" + COLUMNS + ") values (" + getParams(6) + ")",
				"update EMBLEMTEMPLATELINEPRICE set STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATELINEPRICE_ID = ?",
				"delete from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ?");
		LOAD = "select " + COLUMNS + " from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ? for update";
		TABLENAME = "EMBLEMTEMPLATELINEPRICE";
		TABLENAME_ID = "EMBLEMTEMPLATELINEPRICE_ID";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		EmblemTemplateLinePrice price = (EmblemTemplateLinePrice) po;
		// A price with no line attached gives -1 as its parent ID.
		return price.getEmblemTemplateLine() != null ? price.getEmblemTemplateLine().getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, EmblemTemplateLinePrice po, long sysUserID) throws Exception
	{
		// po gets the ID only after the insert has run, so an insert that throws leaves po without
		// an ID.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATELINEPRICE");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		stmt.setDate(3, po.getStartDate());
		stmt.setDouble(4, po.getPrice());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, EmblemTemplateLinePrice po, long sysUserID) throws Exception
	{
		stmt.setDate(1, po.getStartDate());
		stmt.setDouble(2, po.getPrice());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
		// No updated row means the ID is gone, which is raised as an SQLException with the
		// NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static EmblemTemplateLinePrice read(ResultSet rs, EmblemTemplateLinePrice po) throws SQLException
	{
		po.setID(rs.getLong(1));
		// The row holds only the line's ID, so the line is a new object that carries just that ID.
		po.setEmblemTemplateLine(new EmblemTemplateLine(rs.getLong(2)));
		po.setStartDate(rs.getDate(3));
		po.setPrice(rs.getDouble(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		po.setDbFlag('X');
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplateLinePrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/** All prices of the parent, oldest first. */
	@Override
	public ArrayList<EmblemTemplateLinePrice> loadAll(long parentID) throws ServerArchipelException
	{
		return new ArrayList<>(GarmentJdbc.queryList("select " + COLUMNS + " from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = ? order by STARTDATE", rs -> read(rs, new EmblemTemplateLinePrice()),
				parentID));
	}

	/** Sets the new price on the parent's price row that starts on the date and holds the old price. */
	@Override
	public void updatePriceForEmblemTemplateLineandStartDate(Double newPrice, Double oldPrice, Date startDate, long parentID) throws ServerArchipelException
	{
		GarmentJdbc.update("update EMBLEMTEMPLATELINEPRICE set PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATELINE_ID = ? and STARTDATE = ? and PRICE = ?", newPrice,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), parentID, startDate, oldPrice);
	}
}
