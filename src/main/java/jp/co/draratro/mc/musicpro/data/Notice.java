/*
 * Maps one notice entry from JSON through Gson, whose @SerializedName keys match the field names,
 * and is Serializable. An entry may hold nested entries in subUsageTips and a list of Detail
 * items, each with content, format values, a url and a content type.
 */
package jp.co.draratro.mc.musicpro.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Notice implements Serializable {

	@SerializedName("titleName")
	private String titleName;
	@SerializedName("contentName")
	private String contentName;
	@SerializedName("imageName")
	private String imageName;
	@SerializedName("isTitleHidden")
	private boolean isTitleHidden;
	@SerializedName("subUsageTips")
	private ArrayList<Notice> subUsageTips;
	@SerializedName("details")
	private ArrayList<Detail> details;
	@SerializedName("hasDetailImage")
	private boolean hasDetailImage;
	/**
	 * Boxed, so a missing key leaves it null rather than 0.
	 */
	@SerializedName("iddCode")
	private Integer iddCode;

	/**
	 * A value counts as whole when a cast to long leaves it unchanged: 3.0 gives true and 3.5
	 * gives false, while NaN and values above Long.MAX_VALUE give false.
	 */
	public static boolean isWholeNumber(double value) {
		if (value > (double) Long.MAX_VALUE) {
			return false;
		}
		return value == (double) ((Long) (long) value).longValue();
	}

	public String getContentName() {
		return contentName;
	}

	public ArrayList<Detail> getDetails() {
		return details;
	}

	public Integer getIddCode() {
		return iddCode;
	}

	public String getImageName() {
		return imageName;
	}

	public ArrayList<Notice> getSubUsageTips() {
		return subUsageTips;
	}

	public String getTitleName() {
		return titleName;
	}

	public boolean hasDetailImage() {
		return hasDetailImage;
	}

	public boolean isTitleHidden() {
		return isTitleHidden;
	}

	public static class Detail implements Serializable {
		public static final int TYPE_ONE = 1;
		public static final int TYPE_TWO = 2;

		/**
		 * Declared as Object, so Gson fills it with whatever JSON type arrives, and a number
		 * arrives as a Double.
		 */
		@SerializedName("contentName")
		private Object contentName;
		@SerializedName("formatValue")
		private List<Object> formatValue;
		@SerializedName("url")
		private String url;
		@SerializedName("showUrl")
		private boolean showUrl;
		@SerializedName("contentType")
		private int contentType;

		public Object getContentName() {
			return contentName;
		}

		public int getContentType() {
			return contentType;
		}

		public List<Object> getFormatValue() {
			return formatValue;
		}

		public String getUrl() {
			return url;
		}

		public boolean isShowUrl() {
			return showUrl;
		}
	}
}
