/*
 * Compares two version strings of two to four dot-separated numbers with an optional suffix
 * starting with a letter or hyphen. It returns true only when the first argument, current, ranks
 * strictly above remote. Numbers are compared position by position as BigIntegers, with missing
 * positions read as 0. When all numbers tie, a version without a suffix outranks one with a
 * suffix.
 */
package ru.veltador.app;

import java.math.BigInteger;

/** Compares dotted version strings with an optional suffix. */
final class VersionOrder {
    private VersionOrder() {
    }

    static boolean isNewer(String current, String remote) {
        // A null or malformed string on either side makes the result false, so "1" or "v1.2" never
        // ranks higher.
        if (current == null || remote == null
                || !current.matches("[0-9]+(?:\\.[0-9]+){1,3}(?:[-a-zA-Z][a-zA-Z0-9.-]*)?")
                || !remote.matches("[0-9]+(?:\\.[0-9]+){1,3}(?:[-a-zA-Z][a-zA-Z0-9.-]*)?")) return false;
        // Splitting once before the first letter or hyphen separates the numbers from the suffix;
        // "1.2-beta" gives "1.2" and "-beta".
        String[] currentParts = current.split("(?=[a-zA-Z-])", 2);
        String[] remoteParts = remote.split("(?=[a-zA-Z-])", 2);
        String[] currentNumbers = currentParts[0].split("\\.");
        String[] remoteNumbers = remoteParts[0].split("\\.");
        try {
            for (int index = 0; index < Math.max(currentNumbers.length,
                    remoteNumbers.length); index++) {
                BigInteger currentValue = new BigInteger(index < currentNumbers.length
                        ? currentNumbers[index] : "0");
                BigInteger remoteValue = new BigInteger(index < remoteNumbers.length
                        ? remoteNumbers[index] : "0");
                int comparison = currentValue.compareTo(remoteValue);
                // The first differing position decides the result; "1.2" against "1.1.9" is
                // settled at the second position as true.
                if (comparison != 0) return comparison > 0;
            }
        } catch (NumberFormatException ignored) {
            return false;
        }
        // With equal numbers, only current lacking a suffix while remote has one gives true. "1.2"
        // against "1.2-beta" is true, whereas "1.2" against "1.2.0", or two suffixed versions, is
        // false.
        return currentParts.length != remoteParts.length && currentParts.length == 1;
    }
}
