package oak;

/**
 * Interface for objects able to determine if they would match a specified filter query.
 */
public interface Matchable {
    /**
     * Returning false still lets the default text matching in the filter accept the item.
     */
    boolean matches(CharSequence filter);
}
