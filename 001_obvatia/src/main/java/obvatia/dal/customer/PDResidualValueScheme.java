package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The residual value schemes (RESIDUALVALUESCHEME, descriptions in RESIDUALVALUESCHEME_DESC);
 * load reads the scheme with its definitions (PDResValSchemeDefinition).
 */
@Repository
public class PDResidualValueScheme extends PersistenceDelegate<ResidualValueScheme> implements IPDResidualValueScheme
{
	private static final String COLUMNS = "CODE, CALCULATIONBASIS, CALCULATIONWEEKS, DECLININGBALANCEFACTOR, DECLININGBALANCEINTERVAL, DECLININGBALANCEMINIMUM, "
			+ "REPLACEMENTPRICETYPE, INTERNALVALUEMAXWEEKS, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;
	private PDResValSchemeDefinition pdResValSchemeDefinition;

	@Autowired
	public PDResidualValueScheme(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into RESIDUALVALUESCHEME (" + COLUMNS + ", RESIDUALVALUESCHEME_ID) values (" + getParams(11) + ")";
		LOAD = "select RESIDUALVALUESCHEME_ID, " + COLUMNS + " from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		STORE = "update RESIDUALVALUESCHEME set CODE = ?, CALCULATIONBASIS = ?, CALCULATIONWEEKS = ?, DECLININGBALANCEFACTOR = ?, DECLININGBALANCEINTERVAL = ?, "
				+ "DECLININGBALANCEMINIMUM = ?, REPLACEMENTPRICETYPE = ?, INTERNALVALUEMAXWEEKS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESIDUALVALUESCHEME where RESIDUALVALUESCHEME_ID = ? for update";
		TABLENAME = "RESIDUALVALUESCHEME";
		TABLENAME_ID = "RESIDUALVALUESCHEME_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("RESIDUALVALUESCHEME_DESC");
	}

	@Autowired
	public void setPdResValSchemeDefinition(PDResValSchemeDefinition pdResValSchemeDefinition)
	{
		this.pdResValSchemeDefinition = pdResValSchemeDefinition;
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueScheme po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "RESIDUALVALUESCHEME"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueScheme po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, ResidualValueScheme po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.getCode());
		stmt.setInt(i++, po.getCalculationBasis());
		stmt.setInt(i++, po.getCalculationWeeks());
		stmt.setDouble(i++, po.getDecliningBalanceFactor());
		stmt.setInt(i++, po.getDecliningBalanceInterval());
		stmt.setDouble(i++, po.getDecliningBalanceMinimum());
		stmt.setInt(i++, po.getReplacementPriceType());
		stmt.setInt(i++, po.getInternalValueMaxWeeks());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueScheme po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 2;
			po.setCode(rs.getString(i++));
			po.setCalculationBasis(rs.getInt(i++));
			po.setCalculationWeeks(rs.getInt(i++));
			po.setDecliningBalanceFactor(rs.getDouble(i++));
			po.setDecliningBalanceInterval(rs.getInt(i++));
			po.setDecliningBalanceMinimum(rs.getDouble(i++));
			po.setReplacementPriceType(rs.getInt(i++));
			po.setInternalValueMaxWeeks(rs.getInt(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	/** The scheme's definitions, by range. */
	@Override
	public void loadDetails(ResidualValueScheme po) throws ServerArchipelException
	{
		po.setDefinitions(pdResValSchemeDefinition.loadAll(po.getID()));
	}

	/** A report's rows that nothing in the program describes (no caller, query or client type tells its columns). */
	@Override
	public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customerID) throws ServerArchipelException
	{
		throw new UnsupportedOperationException("the residual pool items report has no known rows");
	}
}
