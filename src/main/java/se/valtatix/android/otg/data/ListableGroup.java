/*
 * A titled list group with a type, a visibility flag and a position slot. Equality and hashing use
 * only the title, so two groups with the same title but different types, positions or visibility
 * are equal and collide in hash-based collections.
 */
package se.valtatix.android.otg.data;

public class ListableGroup {

	private ListableGroupType mType = ListableGroupType.UNKNOWN;
	private String mTitle = "";
	private boolean mVisible = true;
	/**
	 * Stays -1 until setPosition is called.
	 */
	private int mPosition = -1;
	
	public ListableGroup(String title, ListableGroupType type) {
		mTitle = title;
		mType = type;
	}	
	
	public CharSequence getTitle() {
		
		return mTitle;
	}
	public ListableGroupType getType() {
		
		return mType;
	}
	
	public int getPosition() {		
		return mPosition;
	}
	public void setPosition(int pos) {		
		mPosition = pos;
	}
	
	public String toString() {
		return mTitle; 
	}
		
	/**
	 * Hashes only the title to match equals; a null title hashes to 31 * 1 + 0 = 31.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ListableGroup other = (ListableGroup) obj;
		if (mTitle == null) {
			if (other.mTitle != null)
				return false;
		} else if (!mTitle.equals(other.mTitle))
			return false;
		return true;
	}
	
	public void setVisible(boolean visible) {
		mVisible = visible;
	}
	
	public boolean isVisible() {
		return mVisible;
	}

	public enum ListableGroupType {
		EXTENSION,
		CONTACT,
		PBX,
		UNKNOWN, 
		SHARED_VOICEMAIL,
        CONFERENCE
	};
	
}
