package lib;

/**
 * Declares no members of its own, so all its behaviour comes from ArrayUtils.
 */
public class ArrayUtilsExt extends ArrayUtils
{
}
