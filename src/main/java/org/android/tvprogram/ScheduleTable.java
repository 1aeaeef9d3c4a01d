/*
 * Map from schedule id to the details of a set alarm: channel image, time in milliseconds and show
 * name, in the form MainListFragment stores them when an alarm is set.
 */
package org.android.tvprogram;

import java.io.Serializable;
import java.util.HashMap;

class ScheduleTable extends HashMap<Integer, ScheduleTable.ScheduleItem>{
	
	/**
	 * Holds three values that are set once in the constructor and never changed.
	 */
	public static class ScheduleItem implements Serializable
	{
		private final String channelmage, name;
		private final long timeStamp;

		public ScheduleItem(String chanimg, long sch_time, String schname)
		{
			channelmage = chanimg;
			timeStamp = sch_time;
			name = schname;
		}
		
		public String getChannelImage()
		{
			return channelmage;
		}
		
		public long getTimeStamp()
		{
			return timeStamp;
		}
		
		public String getName()
		{
			return name;
		}
	}
	
}
