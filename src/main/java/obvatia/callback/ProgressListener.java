package obvatia.callback;

/**
 * The receiver of a process's progress (a client's progress dialog, or a listener that ignores
 * it), fed by a CallbackThreadServer.
 */
public interface ProgressListener
{
	/**
	 * The following thread calls these one event at a time, in the order the process posted them.
	 */
	void processStarted();

	void processEnded();

	void message(String message);

	void errorMessage(String message);

	void warningMessage(String message);

	/** The bar's units (or, for subunits, those of the current unit) and how many are done. */
	void progress(int unitsDone, int units, int subunitsDone, int subunits);
}
