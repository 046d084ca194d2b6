/*
 * Refills the two selectors that follow a codec selector in its container whenever the codec
 * changes. The first gets the codec's option list or is reset and hidden. The second lists the
 * FFmpeg encoder's pixel formats for video or its sample bit depths for audio, then takes its
 * stored default. Both are found by position, so they must already sit after the codec selector
 * when onEvent runs.
 */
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
		TripleEntry	inf=(TripleEntry)fmt.getCurrentValue();

		// A key of Integer.MIN_VALUE names no encoder, so the format list gets a single entry
		// echoing the codec's own description and FFmpeg is not queried.
		if(Integer.MIN_VALUE==(Integer)inf.key)
		{
			opt.setValue(opt.defaultIndex, null);
			opt.setVisibleAndRefresh(false, false, true);
			fmt0.addAttributeValue(fmt.describe(), null, true, inf.key);
		}
		else
		{
			if(inf.third!=null)
			{
				opt.clearItems();
				{
					ObjectList2	opts=(ObjectList2)inf.third;
					int	stop=opts.size();

					for(idx=0;idx<stop;++idx)
					{
						TripleEntry	o=(TripleEntry)opts.get(idx);
						// Each option overwrites the tooltip, so the last option's key is the one
						// that stays.
						opt.setToolTip((String)o.key);
						opt.addAttributeValue((String)o.third, (String)o.value, true, o.third);
					}
				}
				opt.setVisibleAndRefresh(true, false, true);
			}
			else
			{
				opt.setValue(opt.defaultIndex, null);
				opt.setVisibleAndRefresh(false, false, true);
			}
			// If no encoder has this name, neither branch runs, and the format list stays empty
			// but is still enabled below.
			cod=avcodec.avcodec_find_encoder_by_name((String)inf.value);
			if(cod!=null) switch(cod.type())
			{
				case avutil.AVMEDIA_TYPE_VIDEO:
					IntPointer	ptr=cod.pix_fmts();
					int	fmt1;

					idx=0;
					// FFmpeg ends these arrays with a negative value, which stops the loop; a null
					// pointer gives an empty list.
					while(ptr!=null && (fmt1=ptr.get(idx))>=0)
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
					while(ptr!=null && (fmt1=ptr.get(idx))>=0)
					{
						// Depths are shown in bits, bytes per sample times 8, so a 2-byte format
						// is listed as "16".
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
