package obvatia.bl.contract;

import obvatia.util.ABSResourceBundle;

import java.util.MissingResourceException;

/** The labels of the contract attributes that compliancy rules are kept for. */
final class ContractFieldLabels
{
	static final String BUNDLE = "Contract_Res";

	private ContractFieldLabels()
	{
	}

	/** The label of the attribute in the contract messages; the attribute name where none is defined. */
	static String label(String fieldName)
	{
		// A null name gives an empty label rather than a bundle lookup.
		if ( fieldName == null )
			return "";
		try
		{
			// The bundle is fetched on every call.
			return ABSResourceBundle.getBundle(BUNDLE).getString(fieldName);
		}
		catch ( MissingResourceException e )
		{
			// A name with no entry in the bundle falls back to the name itself, so a missing label
			// never fails.
			return fieldName;
		}
	}

	/** The attribute name of an enum constant: RB_CREDIT_CARD_PAYMENT gives "rbCreditCardPayment". */
	static String attributeName(String constant)
	{
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		// Lowercasing everything first means only the letter after an underscore comes out
		// uppercase. A null constant throws a NullPointerException here.
		for ( char c : constant.toLowerCase().toCharArray() )
		{
			// Underscores are dropped, and repeated ones act as one, so "A__B" gives "aB". A
			// leading underscore uppercases the first letter, and a trailing one is simply lost.
			if ( c == '_' )
			{
				upper = true;
				continue;
			}
			sb.append(upper ? Character.toUpperCase(c) : c);
			upper = false;
		}
		return sb.toString();
	}
}
