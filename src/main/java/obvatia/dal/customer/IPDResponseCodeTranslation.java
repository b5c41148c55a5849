package obvatia.dal.customer;

import obvatia.exceptions.ServerArchipelException;

/**
 * Translation of card gateway response codes into descriptions and remarks.
 */
public interface IPDResponseCodeTranslation
{
	/**
	 * field is a String naming which value to return for the response code.
	 */
	public String getFieldByCode(String field, int responseCode) throws ServerArchipelException;
}
