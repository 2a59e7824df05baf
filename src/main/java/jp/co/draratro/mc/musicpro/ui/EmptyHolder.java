/*
 * Declares a final class that has no fields, constructors or methods.
 */
package jp.co.draratro.mc.musicpro.ui;

public final class EmptyHolder {}
