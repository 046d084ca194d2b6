/*
 * Singleton formatter that pops index i from the IntList parent and returns the list's size
 * afterwards.
 */
package lib;

final class RemoveAtOp
implements ValueFormatter
{
private static Object instance = null;

private RemoveAtOp()
	{};

static ValueFormatter getInstance() {
	if (RemoveAtOp.instance == null)
		RemoveAtOp.instance = new RemoveAtOp();
	return (RemoveAtOp)RemoveAtOp.instance;
	}

public final Object format(int i, Object data, Object parent) {
	IntList p;
	
	// A parent that is not an IntList throws ClassCastException; data is ignored.
	p = (IntList)parent;
	p.pop(i);
	return p.size();
	}
}
