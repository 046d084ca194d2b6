/*
 * Sets each font list cell's font to the family name it shows, then lets the parent decorate it.
 */
package lib;

final class SystemFontOption extends TextSelector
{
	public SystemFontOption()
	{
	}
	
	@Override
	public final TextButton decorate(TextButton cell, int i)
	{
		cell.style.setFontNotified(this.itemAt(i), -1, -1);
		return super.decorate(cell, i);
	}
}
