/*
 * Builds the contract list behind a search field. Only conditions on code, description or id are
 * turned into a WHERE clause, with their values bound in the same order. The result is code,
 * description and audit data per contract, sorted by code. The component is prototype scoped, so
 * Spring gives each injection its own instance.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The contracts of a search field's table: code and description, the criteria's conditions on
 * the code, description and id as the where clause, by code.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ContractTablePDHelper
{
	public ArrayList dynamicGetCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
	{
		// The fixed "1 = 1" lets every condition be appended with " and ".
		StringBuilder sql = new StringBuilder("select CONTRACT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CONTRACT where 1 = 1");
		List<Object> values = new ArrayList<Object>();
		// A null criteria means no conditions, so every contract is returned.
		for ( SelectionCriteria.ConditionObject co : sc == null ? new ArrayList<SelectionCriteria.ConditionObject>() : sc.getConditions() )
		{
			String column = column(co.field);
			// A condition on any other field is skipped entirely, so it neither filters nor adds a
			// bind value.
			if ( column == null )
				continue;
			sql.append(" and ").append(SelectionCriteria.getOneWhereClause(column, co));
			// A one-condition criteria collects just this condition's bind values, so the values
			// list stays in step with the placeholders appended so far.
			SelectionCriteria one = new SelectionCriteria();
			one.addCondition(co.field, co.relOperator, co.value, co.conditionType);
			values.addAll(one.getBindValues());
		}
		sql.append(" order by CODE");
		ArrayList contracts = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql.toString());
			// JDBC parameters start at 1, hence i + 1.
			for ( int i = 0; i < values.size(); i++ )
				stmt.setObject(i + 1, values.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				Contract contract = new Contract(rs.getLong(1));
				contract.setCode(rs.getString(2));
				contract.setDescription(rs.getString(3));
				contract.setSystemUserID(rs.getLong(4));
				contract.setTimestamp(rs.getTimestamp(5));
				contracts.add(contract);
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
		return contracts;
	}

	/** The CONTRACT column of a search property; null for others. */
	private static String column(String property)
	{
		if ( property == null )
			return null;
		// Lower-casing makes the match case-insensitive. Each column has two accepted property
		// names.
		switch ( property.toLowerCase() )
		{
			case "code":
			case "contractcode":
				return "CODE";
			case "description":
			case "contractdescription":
				return "DESCRIPTION";
			case "id":
			case "contract_id":
				return "CONTRACT_ID";
			default:
				return null;
		}
	}
}
