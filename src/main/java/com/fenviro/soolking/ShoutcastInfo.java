package com.fenviro.soolking;

/**
 * The stats a SHOUTcast server reports on its /7.html page.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String streamTitle = "";

	/** The shared instance that stands for "no info". */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The current song title, "" when none. */
	public String getStreamTitle()
	{
		return streamTitle;
	}

	/**
	 * Parses the stats line CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
	 * BITRATE,SONGTITLE (the title may itself hold commas); empty() when it is not one.
	 */
	public static ShoutcastInfo parse(String line)
	{
		// The limit of 7 keeps commas inside the title in fields[6]. For example,
		// "5,1,10,100,8,128,Hi, there" gives the title "Hi, there".
		String[] fields = line.split(",", 7);
		// A line with fewer than six commas, an empty one included, is not a stats line.
		if(fields.length < 7)
		{
			return EMPTY;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch(NumberFormatException e)
		{
			// Any non-numeric count gives the shared empty instance, never a half-filled one.
			return EMPTY;
		}
		info.streamTitle = fields[6].trim();
		return info;
	}
}
