package jp.co.draratro.mc.musicpro.shoots;

/**
 * How CameraController opens a camera: the lens it starts with when no id was set.
 */
public class CameraOptions {
    /** CameraCharacteristics.LENS_FACING value of the first lens tried: 1 is the back lens. */
    public int preferredFacing = 1;
}
