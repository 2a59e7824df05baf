/*
 * Groups integer resource ids into nested holder classes by kind, each exposing public static int
 * or int[] fields that callers read directly. Private constructors keep the outer class and every
 * holder from being instantiated.
 */
package app.resources;

/**
 * Hierarchical resource ID container.
 *
 * <h2>Usage</h2>
 * <pre>{@code
 * LibraryResourceIds.DrawableIds.drawableOne
 * LibraryResourceIds.StyleIds.styleValue
 * }</pre>
 */
public final class LibraryResourceIds
{
	private LibraryResourceIds()
	{
	}

	public static final class DrawableIds
	{
		public static int drawableOne = 0x7f020000;
		public static int drawableTwo = 0x7f020001;
		public static int drawableThree = 0x7f020002;
		public static int drawableFour = 0x7f020003;
		public static int drawableFive = 0x7f020004;
		public static int drawableSix = 0x7f020005;

		private DrawableIds()
		{
		}
	}

	public static final class LayoutIds
	{
		public static int layoutOne = 0x7f0b0192;
		public static int layoutTwo = 0x7f0b0377;
		public static int layoutThree = 0x7f0b0454;

		private LayoutIds()
		{
		}
	}

	/**
	 * Styleable attribute indices and definitions.
	 */
	public static final class StyleableIds
	{
		/**
		 * Three entries, so the values 0, 1 and 2 below are all valid indices into this array.
		 */
		public static int[] themeAttributes = {
				0x01010003,
				0x010100d0,
				0x010100d1
		};

		public static int attrFirst = 0;
		public static int attrSecond = 1;
		public static int attrThird = 2;

		/**
		 * Two entries, so only 0 and 1 are valid indices here.
		 */
		public static int[] attrFourth = {
				0x01010003,
				0x010100d1
		};

		public static int attrFifth = 0;
		public static int attrSixth = 1;

		private StyleableIds()
		{
		}
	}

	public static final class StyleIds
	{
		public static int styleValue = 0x7f010018;

		private StyleIds()
		{
		}
	}
}
