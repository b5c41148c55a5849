/*
 * Maps EmblemTemplate objects to the EMBLEMTEMPLATE table for the PersistenceDelegate base class.
 * The constructor puts the SQL strings into inherited fields, and create, store, loadInfo and
 * readDataIntoObject bind or read columns in the order of COLUMNS. Lines and prices live outside
 * the row: loadDetails reads them, and the hooks after create and store write them once the row
 * exists. getAllEmblemTemplatesForRA builds its own query over general and customer templates
 * without loading lines or prices.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Emblem templates: code, description, owning customer (none: general) and embroidery flag, loaded
 * and stored with their lines (all of them, active or not) and their prices (type 8).
 */
@Repository
public final class PDEmblemTemplate extends PersistenceDelegate<EmblemTemplate> implements IPDEmblemTemplate
{
	/**
	 * readDataIntoObject reads in this order and CREATE binds in it, so a change here needs
	 * matching changes in bindFields and readDataIntoObject.
	 */
	private static final String COLUMNS = "EMBLEMTEMPLATE_ID, CODE, DESCRIPTION, CUSTOMER_ID, EMBROIDERY, SYSTEMUSER_ID, TIMESTAMP";

	public PDEmblemTemplate()
	{
		TABLENAME = "EMBLEMTEMPLATE";
		TABLENAME_ID = "EMBLEMTEMPLATE_ID";
		TABLE_FIELDS = COLUMNS;
		CREATE = "insert into EMBLEMTEMPLATE (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update EMBLEMTEMPLATE set CODE = ?, DESCRIPTION = ?, CUSTOMER_ID = ?, EMBROIDERY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATE_ID = ?";
		LOAD = "select " + COLUMNS + " from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, EmblemTemplate template, long sysUserID) throws Exception
	{
		// The new id takes index 1, so bindFields starts at 2 and fills up to index 7, matching
		// the seven placeholders of CREATE.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATE");
		stmt.setLong(1, id);
		bindFields(stmt, template, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemTemplate template, long sysUserID) throws Exception
	{
		int index = bindFields(stmt, template, sysUserID, 1);
		stmt.setLong(index, template.getID());
		// No row updated means the id is gone, which is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds six columns from index and returns the next free one. Starting from 1 it returns 7,
	 * where store puts the id for the seventh placeholder of STORE.
	 */
	private static int bindFields(PreparedStatement stmt, EmblemTemplate template, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, template.getCode());
		stmt.setString(index++, template.getDescription());
		// A general template gets a NULL CUSTOMER_ID, which readDataIntoObject turns back into a
		// null customer.
		if ( template.getCustomer() != null )
			stmt.setLong(index++, template.getCustomer().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// Stored as 1 or 0; on read only 1 is true.
		stmt.setInt(index++, template.isEmbroidery() ? 1 : 0);
		stmt.setLong(index++, sysUserID);
		// The audit columns take the given user and the current time, not values held on the
		// template.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplate template) throws Exception
	{
		stmt.setLong(1, template.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, template, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, EmblemTemplate template, int idx) throws SQLException
	{
		template.setID(rs.getLong(idx++));
		template.setCode(rs.getString(idx++));
		template.setDescription(rs.getString(idx++));
		long customerID = rs.getLong(idx++);
		// wasNull is needed because getLong gives 0 for NULL; without it a general template would
		// get a customer with id 0.
		template.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		template.setEmbroidery(rs.getInt(idx++) == 1);
		template.setSystemUserID(rs.getLong(idx++));
		template.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The customer's own emblem template of the same code; -1 when it has none. */
	@Override
	public long getUnique(EmblemTemplate template) throws ServerArchipelException
	{
		// A template without a customer binds -1 as the customer id.
		return GarmentJdbc.queryLong("select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CUSTOMER_ID = ? and CODE = ?",
				template.getCustomer() != null ? template.getCustomer().getID() : -1, template.getCode());
	}

	@Override
	public void loadDetails(EmblemTemplate template) throws ServerArchipelException
	{
		template.setAllEmblems(Main.getBean(IPDEmblemTemplateLine.class).loadAll(template.getID()));
		// Price type 8 here must match the type that actionsAfterCreatePO saves with.
		template.setAllPrices(8, Main.getBean(PricesPDHelper.class).getAllCustomerPrices(8, template));
	}

	/** Lines and prices are stored after the template row exists, so they can refer to its ID. */
	@Override
	protected void actionsAfterCreatePO(EmblemTemplate template) throws ServerArchipelException
	{
		genericStoreAll(template.getID(), template.getAllEmblems(), EmblemTemplateLine.class);
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(8, template, template.getAllPrices(), false);
	}

	@Override
	protected void actionsAfterStorePO(EmblemTemplate template) throws ServerArchipelException
	{
		// Every store writes lines and prices again, exactly as create does.
		actionsAfterCreatePO(template);
	}

	/** The customers' own templates and the general ones (without customer), by code. */
	@Override
	public List<EmblemTemplate> getAllEmblemTemplatesForRA(List<Long> customerIDs) throws ServerArchipelException
	{
		List<EmblemTemplate> templates = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql = "select " + COLUMNS + " from EMBLEMTEMPLATE where CUSTOMER_ID is null";
			// With no ids only general templates are read. Otherwise the customer conditions are
			// joined by or, so ids 4 and 9 add two parameters.
			if ( customerIDs != null && !customerIDs.isEmpty() )
				sql += " or " + prepareConditionsForSqlInSplitted("CUSTOMER_ID", customerIDs.size());
			stmt = Transaction.getConnection().prepareStatement(sql + " order by CODE");
			int index = 1;
			// One parameter per id from index 1; an empty list adds no condition and binds
			// nothing.
			if ( customerIDs != null )
				for ( Long customerID : customerIDs)
					stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				EmblemTemplate template = new EmblemTemplate();
				// Rows share readDataIntoObject with single loads; lines and prices come only
				// through loadDetails.
				readDataIntoObject(rs, template, 1);
				templates.add(template);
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
		return templates;
	}
}
