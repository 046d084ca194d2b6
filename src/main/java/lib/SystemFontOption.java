package lib;

final class SystemFontOption extends TextSelector
{
	public SystemFontOption()
	{
	}
	
	@Override
	public final ListCell decorate(ListCell cell, int i)
	{
		cell.label.setText(this.itemAt(i), -1, -1);
		return super.decorate(cell, i);
	}
}
