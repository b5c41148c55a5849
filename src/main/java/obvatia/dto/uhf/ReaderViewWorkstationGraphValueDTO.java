package obvatia.dto.uhf;

/**
 * One value of the scan graph of an unattended UHF workstation.
 */
public class ReaderViewWorkstationGraphValueDTO
{
}
