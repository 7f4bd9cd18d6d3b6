/*
 * Four named policies for handling a message; the constants carry no data.
 */
package se.cytatia.bim.http.model.control;

public enum MessagePolicy
{
    DEFAULT,
    IGNORE_IF_ONGOING,
    REPLACE,
    FAST_LANE
}
