package obvatia.dal.applicationaccess;

import org.springframework.stereotype.Repository;

/** Persistence of the teleservices exports; the route assistant holds it for its teleservices module, and no job calls a member of it. */
@Repository
public class PDTeleservicesExport implements IPDTeleservicesExport
{
}
