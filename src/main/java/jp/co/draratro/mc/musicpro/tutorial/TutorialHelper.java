package jp.co.draratro.mc.musicpro.tutorial;

/**
 * Has no members; the helpers used here are on TutorialHelper2.
 */
public final class TutorialHelper {
}
