/*
 * Feeds a list view with profiles, drawing each as a row with an availability icon and the profile
 * description. The list is absent until addAllItems supplies it, so before then the count is zero
 * and items are null. clear empties that same list and invalidates the view.
 */
package se.valtatix.android.otg.data.profile;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ProfileSelectionActivity;
import se.valtatix.api.internal.dto.ProfileDTO;

public class ProfileSelectionAdapter extends BaseAdapter {
	
	private List<ProfileDTO> profiles = null;
	private LayoutInflater mLayoutInflater = null;

	public ProfileSelectionAdapter(ProfileSelectionActivity profileSelectionActivity) {
		mLayoutInflater = profileSelectionActivity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return profiles == null ? 0 : profiles.size();
	}

	@Override
	public ProfileDTO getItem(int position) {
		return profiles != null ? profiles.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call; convertView is not reused.
		View view = mLayoutInflater.inflate(R.layout.profile_element, null);
		
		ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
		
		// A true availability shows the online oval and false shows the offline one.
		if((getItem(position)).getAvailable())
			icon.setImageResource(R.drawable.profile_online_oval);
		else
			icon.setImageResource(R.drawable.profile_offline_oval);
		
		TextView text = (TextView) view.findViewById(R.id.textView1);
		text.setText((getItem(position)).getDescription());
		
		return view;
		
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so a later clear also empties the
	 * caller's list. No change notification is sent here.
	 */
	public void addAllItems(List<ProfileDTO> profileDTOs) {
		profiles = profileDTOs;	
	}
	
	public void clear() {
		if (profiles != null) {
			profiles.clear();
			notifyDataSetInvalidated();
		}
	}
}
