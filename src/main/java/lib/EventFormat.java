package lib;

/**
 * Column indexes of the fields named by the "Format:" line of an SSA/ASS [Events] section.
 * A column that the line does not name is -1.
 */
public final class EventFormat {

	public int start = -1, end = -1, style = -1;
	public int marginL = -1, marginR = -1, marginV = -1;
	public int text = -1;
	/** number of columns of the format line */
	public int count;
}
