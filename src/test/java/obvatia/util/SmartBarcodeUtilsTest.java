/*
 * Checks the fields SmartBarcodeUtils reads from one sample barcode, and that validateRouteDay
 * accepts its day 3 but not 4.
 */
package obvatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmartBarcodeUtilsTest
{
	@Test
	public void theFieldsAreReadFromTheirPlacesInTheCode()
	{
		// Read in order, the code holds 12, 3, 07, 045 and SHIRT; sort sequence and locker number
		// stay strings, so their leading zeros are kept.
		String code = "12307045SHIRT";
		assertEquals(12, SmartBarcodeUtils.getRouteNumber(code));
		assertEquals(3, SmartBarcodeUtils.getRouteDay(code));
		assertEquals("07", SmartBarcodeUtils.getSortSequence(code));
		assertEquals("045", SmartBarcodeUtils.getLockerNumber(code));
		assertEquals("SHIRT", SmartBarcodeUtils.getProductSortGroupCode(code));
		assertTrue(SmartBarcodeUtils.validateRouteDay(code, 3));
		assertFalse(SmartBarcodeUtils.validateRouteDay(code, 4));
	}
}
