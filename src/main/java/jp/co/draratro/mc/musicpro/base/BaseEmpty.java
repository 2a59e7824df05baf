/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.draratro.mc.musicpro.base;

public final class BaseEmpty {

}
