/*
 * Event listener that checks whether the array element at the given index equals the target,
 * recording a match in a one-element boolean array.
 */
package lib;

final class EqualityProbe implements EventListener
{
    private final Object target;

    EqualityProbe(final Object item)
    {
        target = item;
    }

    @Override
    public final void onEvent(final int index, final Object threadDataTo, final Object container)
    {
        final Object[] list = (Object[]) threadDataTo;
        final boolean[] condition = (boolean[]) container;

        if (target.equals(list[index]))
        {
            condition[0] = true;
            // A match throws; once the flag is set, every later event throws too.
            throw new IndexOutOfBoundsException();
        }
        else if (condition[0])
        {
            throw new IndexOutOfBoundsException();
        }
    }
}
