/*
 * Holds one record's display values, two ints and four strings for time, date, size and file, all
 * public and set once by the constructor.
 */
package chois.xpresenter.main;

public class RecordInfo {
	public int icon;
	public int icon_visible;
	public String record_time;
	public String record_date;
	public String record_size;
	public String record_file;

	public RecordInfo(int icon, int icon_visible, String record_time, String record_date, String record_size, String record_file)
	{
		this.icon = icon;
		this.icon_visible = icon_visible;
		this.record_time = record_time;
		this.record_date = record_date;
		this.record_size = record_size;
		this.record_file = record_file;

	}


}
