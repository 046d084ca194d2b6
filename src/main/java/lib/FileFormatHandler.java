/*
 * Updates the video and audio codec selectors passed as data whenever the file format changes. For
 * "v2pLFN" the first is hidden, and the second is hidden but enabled. For other formats each
 * selector is shown, and every entry not keyed Integer.MIN_VALUE is set to whether Bytes.compare
 * of the format name and the entry's value returns 1, using mode 0 or 1. Null slots are skipped.
 */
package lib;

final class FileFormatHandler implements EventListener
{
	/** {@inheritDoc}
	 */
	@Override
	public final void onEvent(int id, Object src0, Object data)
	{
		TextSelector	fmt=(TextSelector)src0;
		ValueAttribute[]	opt=(ValueAttribute[])data;
		String	dat=fmt.describe();
		ValueAttribute	opt0;

		if((opt0=opt[0])!=null)
		{
			KeyValue	inf;

			if(!"v2pLFN".equals(dat))
			{
				opt0.setVisibleAndRefresh(true, true, true);
				for(int c=opt0.size();--c>=0;)
				{
					inf=(KeyValue)opt0.getValue(c);
					if(!inf.key.equals(Integer.MIN_VALUE))
					{
						opt0.setValue(c, Bytes.compare(dat, (String)inf.value, 0)==1);
					}
				}
			}
			else
			{
				opt0.setVisibleAndRefresh(false, true, true);
			}
		}
		if((opt0=opt[1])!=null)
		{
			KeyValue	inf;

			if("v2pLFN".equals(dat))
			{
				opt0.setVisibleAndRefresh(false, true, true);
				opt0.setVisibleAndRefresh(false, false, false);
				opt0.setEnabled(true);
			}
			else
			{
				opt0.setVisibleAndRefresh(true, true, true);
				for(int c=opt0.size();--c>=0;)
				{
					inf=(KeyValue)opt0.getValue(c);
					if(!inf.key.equals(Integer.MIN_VALUE))
					{
						opt0.setValue(c, Bytes.compare(dat, (String)inf.value, 1)==1);
					}
				}
			}
		}
	}
}
