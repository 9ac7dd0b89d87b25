/*
 * Declares a public class that has no members of its own.
 */
package tx.android.biolines.utils;

public class GameUtils
{
}
