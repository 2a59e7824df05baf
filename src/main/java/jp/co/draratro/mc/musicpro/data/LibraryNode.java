package jp.co.draratro.mc.musicpro.data;

/**
 * A node of the media library (a project, take or take group): its type is its kind.
 */
public abstract class LibraryNode {

	public abstract int getKind();

	public int getType() {
		return getKind();
	}
}
