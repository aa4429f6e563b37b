/*
 * Holds one pending keyboard show or hide command, replaced by any offer whose generation exceeds
 * the last accepted one; all access is synchronized.
 */
package com.cyrotor.visualsmoke;

final class AstraImeCommandMailbox {
  static final int COMMAND_NONE = 0;
  static final int COMMAND_SHOW = 1;
  static final int COMMAND_HIDE = 2;

  private int mCommand = COMMAND_NONE;
  private int mField = AstraNativeActivity.FIELD_USERNAME;
  private int mAnchorBottom = 0;
  private int mGeneration = 0;
  private int mEpoch = 0;

  synchronized void offerShow(int field, int anchorBottom, int generation, int epoch) {
    if (generation <= mGeneration) return;
    mCommand = COMMAND_SHOW;
    mField = field;
    mAnchorBottom = anchorBottom;
    mGeneration = generation;
    mEpoch = epoch;
  }

  synchronized void offerHide(int generation, int epoch) {
    if (generation <= mGeneration) return;
    mCommand = COMMAND_HIDE;
    mGeneration = generation;
    mEpoch = epoch;
  }

  /**
   * Fills output[0..4] and clears only the command, so older generations stay rejected; after a
   * hide, slots 1 and 2 keep the last show's field and anchor.
   */
  synchronized boolean poll(int[] output) {
    if (mCommand == COMMAND_NONE || output == null || output.length < 5) return false;
    output[0] = mCommand;
    output[1] = mField;
    output[2] = mAnchorBottom;
    output[3] = mGeneration;
    output[4] = mEpoch;
    mCommand = COMMAND_NONE;
    return true;
  }
}
