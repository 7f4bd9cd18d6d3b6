package se.cytatia.bim.util.datastructure;

/**
 * Compares dotted version strings such as "6.0.5" part by part as numbers.
 */
public class VersionStringUtils {

	/** Returns -1, 0 or 1 as a is lower than, equal to or higher than b; a missing part counts as 0. */
	public static int compareVersions(String a, String b) {
		String[] partsA = a == null ? new String[0] : a.split("\\.");
		String[] partsB = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			int numberA = i < partsA.length ? parse(partsA[i]) : 0;
			int numberB = i < partsB.length ? parse(partsB[i]) : 0;
			if (numberA != numberB) {
				return numberA < numberB ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parse(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
