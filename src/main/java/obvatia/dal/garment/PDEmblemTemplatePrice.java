/*
 * Maps the price rows of an emblem template to EmblemTemplatePrice objects, kept as children of
 * the template through PDPOChild. The SQL for insert, update, delete, load and lock is fixed in
 * the constructor, and the create, store and loadInfo overrides bind their values into it. Writes
 * record the system user and the moment of the write. The read helper fills objects for both
 * loadInfo and loadAll. Prices can also be changed in place through a match on template, start
 * date and former price instead of the row ID.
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
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The prices of emblem templates (table EMBLEMTEMPLATEPRICE); a price applies from its start date until the next one starts. */
@Repository
public class PDEmblemTemplatePrice extends PDPOChild<EmblemTemplatePrice> implements IPDEmblemTemplatePrice
{
	/**
	 * Its order is the order of the insert placeholders set in create and of the indexes read
	 * uses, so the three must change together.
	 */
	private static final String COLUMNS = "EMBLEMTEMPLATEPRICE_ID, EMBLEMTEMPLATE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP";

	public PDEmblemTemplatePrice()
	{
		// The update has no EMBLEMTEMPLATE_ID, so a price cannot move to another template and
		// parentID goes unused in store.
		super("insert into EMBLEMTEMPLATEPRICE (" + COLUMNS + ") values (" + getParams(6) + ")",
				"update EMBLEMTEMPLATEPRICE set STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATEPRICE_ID = ?",
				"delete from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATEPRICE_ID = ?");
		LOAD = "select " + COLUMNS + " from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATEPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATEPRICE_ID = ? for update";
		TABLENAME = "EMBLEMTEMPLATEPRICE";
		TABLENAME_ID = "EMBLEMTEMPLATEPRICE_ID";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		EmblemTemplatePrice price = (EmblemTemplatePrice) po;
		// -1 is returned for a price with no template.
		return price.getEmblemTemplate() != null ? price.getEmblemTemplate().getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, EmblemTemplatePrice po, long sysUserID) throws Exception
	{
		// The ID is bound as parameter 1 and put on po only once executeUpdate returns.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATEPRICE");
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
	protected void store(PreparedStatement stmt, long parentID, EmblemTemplatePrice po, long sysUserID) throws Exception
	{
		stmt.setDate(1, po.getStartDate());
		stmt.setDouble(2, po.getPrice());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
		// A zero row count means no row has this ID, reported through the NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static EmblemTemplatePrice read(ResultSet rs, EmblemTemplatePrice po) throws SQLException
	{
		po.setID(rs.getLong(1));
		// Only the template's ID comes from the row, so the template object holds nothing else.
		po.setEmblemTemplate(new EmblemTemplate(rs.getLong(2)));
		po.setStartDate(rs.getDate(3));
		po.setPrice(rs.getDouble(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		po.setDbFlag('X');
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplatePrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/** All prices of the parent, oldest first. */
	@Override
	public ArrayList<EmblemTemplatePrice> loadAll(long parentID) throws ServerArchipelException
	{
		return new ArrayList<>(GarmentJdbc.queryList("select " + COLUMNS + " from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATE_ID = ? order by STARTDATE", rs -> read(rs, new EmblemTemplatePrice()),
				parentID));
	}

	/** Sets the new price on the parent's price row that starts on the date and holds the old price. */
	@Override
	public void updatePriceForEmblemTemplateandStartDate(Double newPrice, Double oldPrice, Date startDate, long parentID) throws ServerArchipelException
	{
		// Several rows can match and all change. For example, template 3, a start date and old
		// price 8.0 update each row of template 3 with that date and price 8.0, and none when the
		// price was already changed.
		GarmentJdbc.update("update EMBLEMTEMPLATEPRICE set PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATE_ID = ? and STARTDATE = ? and PRICE = ?", newPrice,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), parentID, startDate, oldPrice);
	}
}
