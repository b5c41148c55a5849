package obvatia.bl.applicationaccess;

/** The plant process that archives delivery note PDFs in Saperion. */
public class ProcessSaperionPDFArchiving
{
}
