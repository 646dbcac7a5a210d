/*
 * Lists SoundDTO objects as rows labelled by description or name. It highlights the selected sound
 * and shows a play or pause button for sounds that have a playback URL. Button taps go to the
 * PlayPauseListener given at construction. The adapter never changes its own selected or playing
 * sound; callers set them through the setters before the list is redrawn.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.SoundDTO;

/**
 * This is a adapter for the SoundDTO class, extending Android's BaseAdapter. It
 * renders a SoundDTO list element as a row showing its name or description, with
 * a play/pause button when the sound has a playback URL.
 * 
 */
public class SoundDTOAdapter extends BaseAdapter {
  private static final Logger LOG = LoggerFactory.getLogger(SoundDTOAdapter.class);

  /**
   * Receives all play and pause requests from row buttons; the click handler calls it without a
   * null check.
   */
  private PlayPauseListener mPlayPauseListener;
  private Activity mActivity;
  /**
   * Compared by reference, not equals, so a sound is highlighted only if it is the same object as
   * a list element.
   */
  private SoundDTO mSelectedSound;
  private SoundDTO mPlayingSound;
  private List<SoundDTO> mData;
  private boolean mUseDescription;
  private boolean mInactiveButtons;

  public SoundDTOAdapter(Activity activity, List<SoundDTO> data, PlayPauseListener playPauseListener,
      boolean useDescription) {
    super();
    mPlayPauseListener = playPauseListener;
    mActivity = activity;
    mData = data;
    mUseDescription = useDescription;
    mInactiveButtons = false;
  }

  @Override
  public int getCount() {
    return mData.size();
  }

  @Override
  public Object getItem(int position) {
    // Out-of-range positions yield null here, while getView indexes mData directly.
    return (position >= 0 && position < mData.size()) ? mData.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are just positions, so they shift when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = mActivity.getLayoutInflater().inflate(R.layout.key_value_list_element, null);
    }

    final SoundDTO soundDTO = mData.get(position);

    // show either the description or the name in this list row
    TextView keyNameView = (TextView) convertView.findViewById(R.id.key);
    // useDescription is fixed at construction, so every row labels by the same field.
    if (mUseDescription) {
      keyNameView.setText(soundDTO.getDescription());
    } else {
      keyNameView.setText(soundDTO.getName());
    }

    // Only the label color changes; the play button and its click handler are unaffected.
    if (mInactiveButtons) {
      keyNameView.setTextColor(mActivity.getResources().getColor(R.color.flow_grey_lightest_25));
    }

    // row highlighting
    if (soundDTO == mSelectedSound) {
      convertView.setBackgroundColor(mActivity.getResources().getColor(R.color.flow_grey_contact));
    } else {
      convertView.setBackgroundColor(Color.WHITE);
    }

    // if we have a sound URL, enable the play icon for playback
    final ImageView rightArrowImage = (ImageView) convertView.findViewById(R.id.right_arrow);
    // Without a playback URL the button is set to GONE, which also stops it from receiving taps.
    if (soundDTO.getPlaybackURL() != null) {

      if (soundDTO == mPlayingSound) {
        rightArrowImage.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
      } else {
        rightArrowImage.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
      }
      rightArrowImage.setVisibility(View.VISIBLE);

      rightArrowImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          LOG.debug("Pressed play/pause on " + soundDTO.getName());

          // Tapping the playing sound pauses it; tapping another sound first pauses the current
          // one, then plays the new one. For example, with A playing, tapping B sends pause(A)
          // then play(B), and mPlayingSound stays A until setPlayingSound is called.
          if (mPlayingSound == soundDTO) {
            mPlayPauseListener.pause(soundDTO);
          } else {
            if (mPlayingSound != null) {
              mPlayPauseListener.pause(mPlayingSound);
            }
            mPlayPauseListener.play(soundDTO);
          }
        }
      });

    } else {
      rightArrowImage.setVisibility(View.GONE);
    }

    // The separator is hidden in every row because this adapter fills only the key text.
    convertView.findViewById(R.id.value_separator).setVisibility(View.INVISIBLE);
    return convertView;
  }

  public void setSelectedSound(SoundDTO soundDTO) {
    mSelectedSound = soundDTO;
  }

  public SoundDTO getSelectedSound() {
    return mSelectedSound;
  }

  /**
   * Neither this nor the other setters call notifyDataSetChanged, so visible rows change only on
   * the next redraw.
   */
  public void setPlayingSound(SoundDTO soundDTO) {
    mPlayingSound = soundDTO;
  }

  public void setInactiveButtons(boolean disableButtons) {
    mInactiveButtons = disableButtons;
  }

  public interface PlayPauseListener {
    public void play(SoundDTO soundDTO);

    public void pause(SoundDTO soundDTO);
  }
}
