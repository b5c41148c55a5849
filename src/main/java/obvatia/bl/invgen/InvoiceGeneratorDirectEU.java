package obvatia.bl.invgen;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ServerArchipelException;

/** Direct invoices of route controls of the dialogs outside the US: the route control invoice run of InvoiceGeneratorDirectUS. */
@Service
@Scope("prototype")
public class InvoiceGeneratorDirectEU {

	/** Invoices the route controls; returns the invoices made. */
	public ArrayList doGenerate(List<RouteControl> routeControls, InvoiceParametersForDirectDTO param) throws ServerArchipelException {
		// A generator is taken from Main for each run. The route controls and parameters are
		// passed on unchanged, so both runs behave alike.
		InvoiceGeneratorDirectUS generator = Main.getBean(InvoiceGeneratorDirectUS.class);
		return generator.doGenerate(routeControls, param);
	}
}
