/*
 * Holds a grid's row and column counts, a selected index and bitmaps keyed by int in a
 * SparseArray; getStartTime and getEndTime read the columns and rows again as a range.
 */
package jp.co.draratro.mc.musicpro.data;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.annotation.NonNull;

public class ImageGrid implements Cloneable {

	/** 行数 */
	private int rows;
	/** 列数 */
	private int columns;
	/** 選択インデックス */
	private int selectedIndex;

	/**
	 * Null until setBitmaps runs; the getter hands out this same array.
	 */
	private SparseArray<Bitmap> bitmaps;

	@NonNull
    @Override
    public ImageGrid clone() {
		// The copy gets only rows and columns; in it selectedIndex is 0 and bitmaps is null.
		ImageGrid cloned = new ImageGrid();
		cloned.setColumns(columns);
		cloned.setRows(rows);
		return cloned;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public SparseArray<Bitmap> getBitmaps() {
		return bitmaps;
	}

	public void setBitmaps(SparseArray<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}

	/** Start of the range, kept in columns (see IntervalEditor) */
	public int getStartTime() {
		return columns;
	}

	/** End of the range, kept in rows */
	public int getEndTime() {
		return rows;
	}
}
