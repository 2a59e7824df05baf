/*
 * Keys the two native reverb handles that ReverbManager keeps.
 */
package jp.co.draratro.mc.musicpro.audio.local.reverb;

public enum ReverbMode {
  PLAYER,
  EXPORT;
}
