/*
 * Extends Product with helpers that append a size or a finishing method.
 */
package obvatia.bl.product;

import java.util.ArrayList;

/** A product sold as a bundle of sizes and finishing methods. */
public class BundleProduct extends Product
{
	public BundleProduct()
	{
	}

	public BundleProduct(long id)
	{
		super(id);
	}

	public void addProductSize(ProductSize productSize)
	{
		// Creates the list on first use so the add never meets null; duplicates are appended
		// without any check.
		if ( getAllProductSizes() == null )
			setAllProductSizes(new ArrayList<>());
		getAllProductSizes().add(productSize);
	}

	public void addProductFinishingMethod(ProductFinishingMethod productFinishingMethod)
	{
		if ( getAllProductFinishingMethods() == null )
			setAllProductFinishingMethods(new ArrayList<>());
		getAllProductFinishingMethods().add(productFinishingMethod);
	}
}
