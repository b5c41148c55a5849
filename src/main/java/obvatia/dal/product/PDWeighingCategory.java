/*
 * Maps weighing categories to WEIGHINGCATEGORY rows and their texts to WEIGHINGCATEGORY_DESC. The
 * constructor sets the SQL strings that the PersistenceDelegate base uses, and create, store and
 * loadInfo work on the statements the base passes them. Create and store bind code, user and time
 * through bindFields, then write the descriptions under the same id through the description
 * helper. initialize points that helper at the description table after injection.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for WeighingCategory (WEIGHINGCATEGORY, descriptions in WEIGHINGCATEGORY_DESC). */
@Repository
public final class PDWeighingCategory extends PersistenceDelegate<WeighingCategory> implements IPDWeighingCategory
{
	/**
	 * Holds both the short and the long descriptions of each category, keyed by the category id.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDWeighingCategory(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// CREATE puts the id first and STORE puts it last. That is why create binds the id at 1
		// and the fields from 2, while store binds the fields from 1 and the id after them.
		CREATE = "insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update WEIGHINGCATEGORY set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGCATEGORY_ID = ?";
		// LOAD also reads the registration unit and turnover group, although neither CREATE nor
		// STORE writes them.
		LOAD = "select WEIGHINGCATEGORY_ID, CODE, SYSTEMUSER_ID, TIMESTAMP, REGISTRATIONUNIT_ID, TURNOVERGROUP_ID from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?";
		REMOVE = "delete from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("WEIGHINGCATEGORY_DESC");
	}

	/** The column of a weighing category property, for selections on it. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		// Both ID and id map to the id column; any other name, including null, throws
		// IllegalArgumentException.
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID";
		else if ( "code".equals(propertyName) )
			return "WEIGHINGCATEGORY.CODE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		return getDBColumnByPropertyName(property);
	}

	@Override
	public long create(PreparedStatement stmt, WeighingCategory weighingCategory, long sysUserID) throws Exception
	{
		// The id is taken from the table's next-id source and set on the object before the insert,
		// so both the description rows and the caller see it.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGCATEGORY");
		weighingCategory.setID(id);
		stmt.setLong(1, id);
		bindFields(stmt, weighingCategory, sysUserID, 2);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(id, sysUserID, weighingCategory.getAllDescriptions(), weighingCategory.getAllLongDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingCategory weighingCategory, long sysUserID) throws Exception
	{
		int index = bindFields(stmt, weighingCategory, sysUserID, 1);
		stmt.setLong(index, weighingCategory.getID());
		// No changed row means the category no longer exists, reported as an SQLException with the
		// NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(weighingCategory.getID(), sysUserID, weighingCategory.getAllDescriptions(), weighingCategory.getAllLongDescriptions());
	}

	private static int bindFields(PreparedStatement stmt, WeighingCategory weighingCategory, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, weighingCategory.getCode());
		stmt.setLong(index++, sysUserID);
		// Every create or store stamps the current time, not the object's own timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingCategory weighingCategory) throws Exception
	{
		stmt.setLong(1, weighingCategory.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id, which the object already has, so reading starts at 2.
			int index = 2;
			weighingCategory.setCode(rs.getString(index++));
			weighingCategory.setSystemUserID(rs.getLong(index++));
			weighingCategory.setTimestamp(rs.getTimestamp(index++));
			long registrationUnitID = rs.getLong(index++);
			// getLong reads SQL NULL as 0, so a missing unit and id 0 both give no registration
			// unit; any other id gives an object carrying just that id.
			weighingCategory.setRegistrationUnit(registrationUnitID > 0 ? new RegistrationUnit(registrationUnitID) : null);
			long turnoverGroupID = rs.getLong(index++);
			weighingCategory.setTurnoverGroup(turnoverGroupID > 0 ? new TurnoverGroup(turnoverGroupID) : null);
		}
		// Descriptions are read after the result set is closed; list 0 holds the short
		// descriptions and list 1 the long ones.
		ArrayList<ArrayList<DescriptionObject>> descriptions = pdDescriptionObject.loadCodesAndDescriptions(weighingCategory.getID());
		weighingCategory.setAllDescriptions(descriptions.get(0));
		weighingCategory.setAllLongDescriptions(descriptions.get(1));
	}
}
