package obvatia.dal.product;

import obvatia.bl.product.WeighingCategory;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for WeighingCategory. */
public interface IPDWeighingCategory extends IPersistenceDelegate<WeighingCategory>
{
}
