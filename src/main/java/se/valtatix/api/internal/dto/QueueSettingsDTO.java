/*
 * Bundles lists of selectable options for a queue, such as languages, call strategies, waiting and
 * standard sounds, and on-hook waiting callback numbers. Each list is stored and returned by
 * reference with no copy or null check, so a list that was never set is null rather than empty.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;
import java.util.List;

public class QueueSettingsDTO implements Serializable {
  private List<LanguageDTO> languages;
  /**
   * Uses QueueDTO's strategy enum, so each entry is written to JSON as its lowercase text and
   * unknown strings read back as UNKNOWN.
   */
  private List<QueueDTO.QueueCallStrategy> queueCallStrategies;
  private List<SoundDTO> waitingSounds;
  private List<SoundDTO> standardSounds;
  private List<OnHookWaitingCallbackDTO> onHookWaitingCallbackNumbers;
  
  public List<LanguageDTO> getLanguages() {
    return languages;
  }
  public void setLanguages(List<LanguageDTO> languages) {
    this.languages = languages;
  }
  public List<QueueDTO.QueueCallStrategy> getQueueCallStrategies() {
    return queueCallStrategies;
  }
  public void setQueueCallStrategies(List<QueueDTO.QueueCallStrategy> queueCallStrategies) {
    this.queueCallStrategies = queueCallStrategies;
  }
  public List<SoundDTO> getWaitingSounds() {
    return waitingSounds;
  }
  public void setWaitingSounds(List<SoundDTO> waitingSounds) {
    this.waitingSounds = waitingSounds;
  }
  public List<SoundDTO> getStandardSounds() {
    return standardSounds;
  }
  public void setStandardSounds(List<SoundDTO> standardSounds) {
    this.standardSounds = standardSounds;
  }
  public List<OnHookWaitingCallbackDTO> getOnHookWaitingCallbackNumbers() {
    return onHookWaitingCallbackNumbers;
  }
  public void setOnHookWaitingCallbackNumbers(
      List<OnHookWaitingCallbackDTO> onHookWaitingCallbackNumbers) {
    this.onHookWaitingCallbackNumbers = onHookWaitingCallbackNumbers;
  }
}
