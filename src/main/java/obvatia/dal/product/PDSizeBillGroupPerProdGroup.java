/*
 * Lists the size billing groups attached to one product group, each with its surcharge percentage,
 * joined with the group's code and standard flag. One query reads all rows ordered by the billing
 * group's code, and each row becomes a SizeBillGroupPerProdGroup with a nested SizeBillingGroup.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads the size billing groups of product groups (SIZEBILLGROUPPERPRODGROUP). */
@Repository
public class PDSizeBillGroupPerProdGroup implements IPDSizeBillGroupPerProdGroup
{
	private static final String SQL_LOADALL = "select SBPG.SIZEBILLGROUPPERPRODGROUP_ID, SBPG.SURCHARGEPERCENTAGE, SBG.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.STANDARD,"
			+ " SBPG.SYSTEMUSER_ID, SBPG.TIMESTAMP"
			+ " from SIZEBILLGROUPPERPRODGROUP SBPG, SIZEBILLINGGROUP SBG"
			+ " where SBG.SIZEBILLINGGROUP_ID = SBPG.SIZEBILLINGGROUP_ID and SBPG.PRODUCTGROUP_ID = ? order by SBG.CODE";

	@Override
	public List<SizeBillGroupPerProdGroup> loadAll(long productGroupID) throws ServerArchipelException
	{
		List<SizeBillGroupPerProdGroup> list = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SQL_LOADALL))
		{
			stmt.setLong(1, productGroupID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
				{
					// The index walks the select list in order, so the reads below must follow the
					// column order of SQL_LOADALL.
					int index = 1;
					SizeBillGroupPerProdGroup po = new SizeBillGroupPerProdGroup(rs.getLong(index++));
					// Only the id of the product group is set; the group itself is not loaded.
					po.setProductGroup(new ProductGroup(productGroupID));
					po.setSurchargePercentage(rs.getDouble(index++));
					SizeBillingGroup group = new SizeBillingGroup(rs.getLong(index++));
					group.setCode(rs.getString(index++));
					// Only the exact value "Y" counts as standard; null or any other value gives
					// false.
					group.setStandard("Y".equals(rs.getString(index++)));
					po.setSizeBillingGroup(group);
					po.setSystemUserID(rs.getLong(index++));
					po.setTimestamp(rs.getTimestamp(index));
					list.add(po);
				}
			}
		}
		catch (SQLException e)
		{
			// On a database error the handler is called; if it returns, the rows read before the
			// error are returned.
			ExceptionHandlerServer.handle(e);
		}
		return list;
	}
}
