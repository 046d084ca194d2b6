/*
 * Gate that lets a caller pass once flag is false: tryAcquire waits on flag while it is true, then
 * sets it true again. It starts closed, so a pass needs flag cleared and a notify on flag.
 */
package lib;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OneShotGate
{
    public final AtomicBoolean flag = new AtomicBoolean();

    public OneShotGate()
    {
        flag.set(true);
    }

    public final boolean tryAcquire() throws InterruptedException
    {
        try
        {
            synchronized (flag)
            {
                if (flag.get())
                {
                    flag.wait(0L);

                    // Woken with flag still true, it returns false rather than waiting again.
                    if (flag.get())
                    {
                        return false;
                    }
                }

                flag.set(true);

                return true;
            }
        }
        catch (final Throwable thrown)
        {
            // InterruptedException from wait is rethrown unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
