package obvatia.dal.delivery;

import org.springframework.stereotype.Repository;

/** The shipment types of the route assistant; the interface declares no members. */
@Repository
public class PDShipmentType implements IPDShipmentType
{
}
