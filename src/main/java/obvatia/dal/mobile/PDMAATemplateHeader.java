package obvatia.dal.mobile;

import org.springframework.stereotype.Repository;

/** Persistence of the headers of mobile access templates (table MAATEMPLATEHEADER); the route assistant holds it, and no job calls a member of it. */
@Repository
public class PDMAATemplateHeader implements IPDMAATemplateHeader
{
}
