/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.draratro.mc.musicpro.service;

public final class ServiceConstants {
}
