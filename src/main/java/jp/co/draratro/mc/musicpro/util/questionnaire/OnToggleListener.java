/*
 * Callback contract that receives the new checked state after a toggle.
 */
package jp.co.draratro.mc.musicpro.util.questionnaire;

public interface OnToggleListener {
    void onToggle(boolean checked);
}
