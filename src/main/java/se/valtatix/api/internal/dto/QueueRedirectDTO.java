/*
 * ReferNodeDTO subtype, registered as QueueRedirectDTO, that adds a nested QueueDTO to the node.
 */
package se.valtatix.api.internal.dto;

import java.io.Serializable;

public class QueueRedirectDTO extends ReferNodeDTO implements Serializable {
  QueueDTO queue;

  public QueueDTO getQueue() {
    return queue;
  }

  public void setQueue(QueueDTO queue) {
    this.queue = queue;
  }
}
