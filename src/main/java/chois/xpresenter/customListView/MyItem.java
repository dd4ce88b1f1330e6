/*
 * Holds one list row's icon resource ID and display name; MyListAdapter also reads and writes the
 * fields directly through package access.
 */
package chois.xpresenter.customListView;

public class MyItem {
	int Icon; //ImageView
	String Name; //TextView
	
	public MyItem(int aIcon, String aName){
		Icon = aIcon;
		Name = aName;
	}
	
	public int getIcon(){
		return Icon;
	}
	
	public void setIcon(int aIcon){
		Icon = aIcon;
	}
	
	public String getName(){
		return Name;
	}
	
	public void setName(String aName){
		Name = aName;
	}
}
