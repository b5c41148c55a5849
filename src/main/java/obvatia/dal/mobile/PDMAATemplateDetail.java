package obvatia.dal.mobile;

import org.springframework.stereotype.Repository;

/** Persistence of the details of mobile access templates (table MAATEMPLATEDETAIL); the route assistant holds it, and no job calls a member of it. */
@Repository
public class PDMAATemplateDetail implements IPDMAATemplateDetail
{
}
