package obvatia.dal.garment;

import org.springframework.stereotype.Repository;

/** The mats a customer has in circulation by the status quo; the invoicing holds it without reading from it. */
@Repository
public class PDSQMatInCirculation implements IPDSQMatInCirculation
{
}
