package se.valtatix.android.otg.data;

import android.util.Pair;

import se.valtatix.api.internal.dto.SoundDTO;

/**
 * Wrapper class that makes it possible to keep the soundDTOs in the adapter
 * 
 */
public class QueueSoundListElement extends Pair<String, String> {

  private SoundDTO mSound = null;

  public QueueSoundListElement(String key, SoundDTO soundDTO) {
    super(key, null);
    mSound = soundDTO;
  }

  public SoundDTO getSound() {
    return mSound;
  }

  public void setSound(SoundDTO mSound) {
    this.mSound = mSound;
  }
}
