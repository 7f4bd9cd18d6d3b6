/*
 * Stand-in for an outside string helper that the code calls under an obfuscated name (RealTimeInfo):
 * b(String) tells whether the text is a whole number, with an optional leading minus sign.
 */
package c.a.a.b;

public class a_2 {
    public static boolean b(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        int start = text.charAt(0) == '-' ? 1 : 0;
        if (start == text.length()) {
            return false;
        }
        for (int i = start; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
