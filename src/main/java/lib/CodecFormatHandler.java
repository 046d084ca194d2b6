package lib;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.IntPointer;

final class CodecFormatHandler implements EventListener
{
	/** {@inheritDoc}
	 */
	@Override
	public final void onEvent(int id, Object src0, Object data)
	{
		ValueAttribute	fmt=(ValueAttribute)src0, fmt0;
		Container	p=ViewHelper.getAncestor(fmt, 1);
		int	idx=p.indexOf(fmt);
		ValueAttribute	opt=(ValueAttribute)ViewHelper.findNthOfType(p, ValueAttribute.class, 1, idx);

		fmt0=(ValueAttribute)ViewHelper.findNthOfType(p, ValueAttribute.class, 2, idx);
		fmt0.clearItems();

		AVCodec	cod;
		TripleEntry<Integer, String, ObjectList2<TripleEntry<String, String, String>>>	inf=(TripleEntry<Integer, String, ObjectList2<TripleEntry<String, String, String>>>)fmt.getCurrentValue();

		if(Integer.MIN_VALUE==inf.first)
		{
			opt.setValue(opt.defaultIndex, null);
			opt.refresh(false, false, true);
			fmt0.addAttributeValue(fmt.describe(), null, true, inf.first);
		}
		else
		{
			if(inf.third!=null)
			{
				opt.clearItems();
				{
					int	stop=inf.third.size();

					for(idx=0;idx<stop;++idx)
					{
						opt.addName(inf.third.get(idx).first);
						opt.addAttributeValue(inf.third.get(idx).third, inf.third.get(idx).second, true, inf.third.get(idx).third);
					}
				}
				opt.refresh(true, false, true);
			}
			else
			{
				opt.setValue(opt.defaultIndex, null);
				opt.refresh(false, false, true);
			}
			cod=avcodec.avcodec_find_encoder_by_name(inf.second);
			switch(cod.type())
			{
				case avutil.AVMEDIA_TYPE_VIDEO:
					IntPointer	ptr=cod.pix_fmts();
					int	fmt1;

					idx=0;
					while((fmt1=ptr.get(idx))>=0)
					{
						fmt0.addAttributeValue(avutil.av_get_pix_fmt_name(fmt1).getString(), null, true, fmt1);
						++idx;
					}
					fmt0.rebuild();
					EncoderSettings.selectDefaultOption(fmt0, "pixel_format_default");
					break;

				case avutil.AVMEDIA_TYPE_AUDIO:
					ptr=cod.sample_fmts();

					idx=0;
					while((fmt1=ptr.get(idx))>=0)
					{
						fmt0.addAttributeValue(String.valueOf(avutil.av_get_bytes_per_sample(fmt1)<<3), null, true, fmt1);
						++idx;
					}
					fmt0.rebuild();
					EncoderSettings.selectDefaultOption(fmt0, "sample_format_default");
					break;

				default:
					throw new IllegalArgumentException(String.valueOf(cod.type()));
			}
		}
		fmt0.setEnabled(true);
	}
}
