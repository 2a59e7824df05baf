/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.draratro.mc.musicpro.controller.record;

public final class RecordStatus {}
