/*
 * Keeps child widgets as tabs and shows and enables one of them at a time, tracking it in
 * activeTab. Each tab's title is the group's title, a dot and the tab name, so lookups add that
 * prefix and the generated buttons strip it. addTab replaces any child with the same title and
 * selects the first tab added, while later tabs start hidden and disabled. The group registers
 * itself as listener on toggle controls, either passed to addView or created as RadioBox buttons
 * in collectTabsInto, and onEvent selects the tab named by an enabled control's title. The remove
 * overrides clear activeTab when the shown tab leaves.
 */
package lib;

public class TabGroup extends FocusContainer implements EventListener
{
	public BaseWidget activeTab;
	
	public TabGroup() {
		layout = new StackLayout();
		setCaption("TabManager");
	}

	private String prefixedName(String name) {
		return getTitle() + "." + name;
	}

	public final TabGroup addTab(final String name1,
			final BaseWidget v)
	{
		final String name = prefixedName(name1);
		int i=childCount();
		BaseWidget v2 = null;
		
		// Scans from the end and removes only the first matching child it finds.
		while(--i >= 0) {
			if(name.equals(getChild(i).getTitle())) {
				v2=getChild(i);
				break;
			}
		}
		
		if(v2 != null) {
			remove(v2);
		}
		
		v.setCaption(prefixedName(name1));
		add(v, -1);
		
		// Only the first child triggers selection; selectTab gets the unprefixed name because it
		// adds the prefix itself.
		if (childCount() == 1) {
			selectTab(name1);
		} else {
			v.setVisibleAndRefresh(false, false, false).setEnabled(false);
		}

		return this;
	}
	
	@Override
	public final Container removeAt(int childIndex) {
		if(getChild(childIndex) == activeTab) {
			activeTab = null;
		}
		
		return super.removeAt(childIndex);
	}
	
	@Override
	public final Container remove(BaseWidget child) {
		if(child == activeTab) {
			activeTab = null;
		}

		return super.remove(child);
	}

	@Override
	public final Container removeAll() {
		activeTab = null;

		return super.removeAll();
	}
	
	/** Shows the named tab and hides the others; returns whether the tab was found. */
	private boolean selectTab(String newTab1) {
		final String newTab = prefixedName(newTab1);
		
		// Re-selecting the active tab returns true without refreshing anything.
		if(activeTab != null && newTab.equals(activeTab.getTitle())) {
			return true;
		}
		
		int i=childCount();
		boolean re = false;
		
		while(--i >= 0) {
			if(newTab.equals(getChild(i).getTitle())) {
				activeTab = getChild(i);
				activeTab.setVisibleAndRefresh(true, false, false).setEnabled(true);
				
				re=true; continue;
			}
			
			getChild(i).setVisibleAndRefresh(false, false, false).setEnabled(false);
		}
		
		// The parent is updated even when no title matched, which leaves every tab hidden.
		updateParent(true);

		return re;
	}

	private TabGroup attachView(Toggleable of)
	{
		((Canvas2)of).setListener(this, this);
		
		return this;
	}
	
	public final TabGroup addView(Toggleable of, BaseWidget tab) {
		addTab(((Canvas2)of).getTitle(), tab);
		
		return attachView(of);
	}

	public final Container collectTabsInto(final Container b) {
		final String grpPrefix = getTitle() + ".";
		final ObjectList alt = new ObjectList();
		final int l2 = childCount();
		
		for(int i = 0; i < l2; i++) {
			if(getChild(i).getTitle().startsWith(grpPrefix)) {
				final RadioBox button = new RadioBox();
				// Button text is the tab title with the group prefix cut off.
				button.setTextAndRefresh(getChild(i).getTitle().substring(grpPrefix.length()),
					true,
					true);
				button.setCaption(button.describe());
				
				button.setGroup(alt);
				
				attachView(button);
				
				b.add(button, -1);
			}
		}

		return b;
	}

	public static boolean showTabNamed(final Container b,
			final String name)
	{
		final int count = b.childCount();

		for(int id = 0; id < count; id++) {
			final RadioBox ta;

			if((b.getChild(id) instanceof RadioBox) &&
					(ta = (RadioBox)b.getChild(id)).visible &&
					ta.getTitle() != null &&
					ta.getTitle().equals(name)) {
				ta.setChecked(true);

				return true;
			}
		}

		return false;
	}

	@Override
	public final void onEvent(int id, Object source, Object arg2) {
		final Button butto = (Button)source;
		
		if(((Toggleable)butto).isEnabled()) {
			selectTab(butto.getTitle());
		}
	}
}
