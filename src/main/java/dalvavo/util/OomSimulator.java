package dalvavo.util;

/**
 * Test helper that simulates an OutOfMemoryError when enabled through system properties.
 */
public final class OomSimulator {

	private static final String PROP_SIMULATE = "dalvavo.ai-reverse.simulate.oom";
	private static final String PROP_AT_INDEX = "dalvavo.ai-reverse.simulate.oom.at";
	private static final int DEFAULT_AT_INDEX = 3;

	private OomSimulator() {
		// Utility class
	}

	/**
	 * Throws {@link OutOfMemoryError} when the simulation mode is enabled and the given
	 * file index matches the configured trigger index.
	 *
	 * <p>No-op when simulation mode is disabled (the default).
	 *
	 * @param processedCount the current file processing index (1-based)
	 */
	public static void simulateIfNeeded(int processedCount) {
		// Only the value "true", in any letter case, enables simulation; anything else is a no-op.
		if (!"true".equalsIgnoreCase(System.getProperty(PROP_SIMULATE, "false"))) {
			return;
		}

		int atIndex = getAtIndex();
		// Throws only on an exact match, so a count that skips the index never triggers.
		if (processedCount == atIndex) {
			throw new OutOfMemoryError(
					"Simulated OOM for testing (dalvavo.ai-reverse.simulate.oom=true, file #" + atIndex + ")");
		}
	}

	private static int getAtIndex() {
		String val = System.getProperty(PROP_AT_INDEX, String.valueOf(DEFAULT_AT_INDEX));
		try {
			// Values below 1 are clamped, so "0" or "-5" trigger at the first file; a non-numeric
			// value falls back to 3.
			return Math.max(1, Integer.parseInt(val));
		} catch (NumberFormatException e) {
			return DEFAULT_AT_INDEX;
		}
	}
}
