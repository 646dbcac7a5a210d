package se.valtatix.android.otg.data;

import android.app.Activity;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.SoundDTO;

/**
 * This is a variant of the KeyValueAdapter, configured to display Pairs of
 * Strings and hosting QueueSoundListElements (Pairs of Strings again). It also
 * takes a DTO for marking the selected list element with the use of a highlighted
 * background
 *
 */
public class QueueWaitingMusicAdapter extends KeyValueAdapter {

  private SoundDTO mSelectedSound;
  private CopyOnWriteArrayList<QueueWaitingSoundListener> mListeners = new CopyOnWriteArrayList<QueueWaitingSoundListener>();

  public QueueWaitingMusicAdapter(Activity activity, List<Pair<String, String>> data) {
    super(activity, data);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final View view = super.getView(position, convertView, parent);

    // row highlighting
    QueueSoundListElement soundElement = null;
    if (getItem(position) instanceof QueueSoundListElement) {
      soundElement = (QueueSoundListElement) getItem(position);
      // Identity comparison, so only the same SoundDTO instance passed to setSelectedSound is
      // highlighted, not an equal copy.
      if (soundElement.getSound() == mSelectedSound) {
        view.setBackgroundColor(mActivity.getResources().getColor(R.color.app_apple));
      } else {
        view.setBackgroundColor(Color.WHITE);
      }
    }

    // show the right arrow as a play button
    ImageView rightArrowImage = (ImageView) view.findViewById(R.id.right_arrow);
    rightArrowImage.setImageResource(android.R.drawable.ic_media_play);
    rightArrowImage.setVisibility(View.VISIBLE);

    if (soundElement != null) {
      rightArrowImage.setTag(soundElement);

      rightArrowImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          QueueSoundListElement queueSound = (QueueSoundListElement) v.getTag();
          dispatchPlaySound(queueSound.getSound());
        }
      });
    }
    return view;
  }

  public void setSelectedSound(SoundDTO sound) {
    mSelectedSound = sound;
  }

  public void dispatchPlaySound(SoundDTO soundDTO) {
    // CopyOnWriteArrayList lets listeners be added while a dispatch is iterating without
    // ConcurrentModificationException.
    for (QueueWaitingSoundListener qwsl : mListeners) {
      qwsl.play(soundDTO);
    }
  }

  public void addListener(QueueWaitingSoundListener qpl) {
    this.mListeners.add(qpl);
  }

  public interface QueueWaitingSoundListener {
    public void play(SoundDTO sound);
  }
}
