package obvatia.bl.scan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** The steps of scanning garments in and out; one instance per scanning session. */
@Service
@Scope("prototype")
public class ScanProcedures
{
}
