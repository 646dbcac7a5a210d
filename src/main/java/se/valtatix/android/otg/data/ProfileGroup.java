/*
 * Holds a group title and the ordered profiles under it; getChildren returns the live list, so
 * changes made through it or through addChild both show in the group.
 */
package se.valtatix.android.otg.data;

import java.util.ArrayList;
import java.util.List;

import se.valtatix.api.internal.dto.ProfileDTO;

public class ProfileGroup {
    private String mGroupTitle;
    private final List<ProfileDTO> children = new ArrayList<ProfileDTO>();
    
    public ProfileGroup(String title) {
        mGroupTitle = title;
    }
    
    public void addChild(ProfileDTO child) {
        children.add(child);
    }
    
    public List<ProfileDTO> getChildren() {
        return children;
    }
    
    public CharSequence getTitle() {
        return mGroupTitle;
    }

}
