package obvatia.bl.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * The fee a customer pays when its contract is cancelled: the residual value of its garments in
 * circulation (UNIQUEITEM.RESIDUALVALUEAMOUNT), per product, size and finishing method, within the
 * department, distribution point, product, size and finishing method code ranges. One report parameter
 * per group: the product, size and finishing method codes (string values), the number of garments
 * (number 1), the fee (number 3), the cancellation date (date 1).
 */
@Service
public class CalculateCancellationFee implements MethodObject
{
	/**
	 * A maximum department or distribution point number of 0 or less means no upper bound. A null
	 * or empty code means an open end of that range. Groups without garments give no row.
	 */
	public List<ReportParam> calculateCancellationFee(long dateCancellation, long custID, long minDepartmentCode, long maxDepartmentCode, long minDistPoinCode,
			long maxDistPoinCode, String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode)
			throws ServerArchipelException
	{
		List<ReportParam> result = new ArrayList<>();
		java.sql.Date cancellationDate = ABSDateUtils.fromLongToDate(dateCancellation);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// NVL gives 0 for a group whose residual values are all null.
			stmt = Transaction.getConnection().prepareStatement("select P.CODE, SD.CODE, FM.CODE, count(*), NVL(sum(UI.RESIDUALVALUEAMOUNT), 0) from UNIQUEITEM UI "
					+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID "
					+ "join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
					+ "join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID where DEP.CUSTOMER_ID = ? "
					+ "and DEP.DEPARTMENTNUMBER between ? and ? and DP.DISTRIBUTIONPOINTNUMBER between ? and ? and P.CODE between ? and ? and SD.CODE between ? and ? "
					+ "and FM.CODE between ? and ? group by P.CODE, SD.CODE, FM.CODE order by P.CODE, SD.CODE, FM.CODE");
			// The order of these bindings must follow the order of the placeholders.
			int i = 0;
			stmt.setLong(++i, custID);
			stmt.setLong(++i, minDepartmentCode);
			// For example, maxDepartmentCode 0 becomes Long.MAX_VALUE, so every department from
			// minDepartmentCode up is taken.
			stmt.setLong(++i, maxDepartmentCode > 0 ? maxDepartmentCode : Long.MAX_VALUE);
			stmt.setLong(++i, minDistPoinCode);
			stmt.setLong(++i, maxDistPoinCode > 0 ? maxDistPoinCode : Long.MAX_VALUE);
			stmt.setString(++i, min(minProdCode));
			stmt.setString(++i, max(maxProdCode));
			stmt.setString(++i, min(minSizeCode));
			stmt.setString(++i, max(maxSizeCode));
			stmt.setString(++i, min(minFMCode));
			stmt.setString(++i, max(maxFMCode));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ReportParam param = new ReportParam(custID);
				param.setStringValue(rs.getString(1));
				param.setStringValue1(rs.getString(2));
				param.setStringValue2(rs.getString(3));
				param.setNumber1Value(rs.getLong(4));
				param.setNumber3Value(rs.getDouble(5));
				param.setDateValue1(cancellationDate);
				result.add(param);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closed whether the query succeeds or throws.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static String min(String code)
	{
		// an empty string is bound as NULL (as Oracle takes ''), which no code is between
		return code == null || code.isEmpty() ? " " : code;
	}

	/**
	 * A null or empty code becomes U+FFFF, which sorts after codes made of ordinary characters.
	 */
	private static String max(String code)
	{
		return code == null || code.isEmpty() ? "\uffff" : code;
	}
}
