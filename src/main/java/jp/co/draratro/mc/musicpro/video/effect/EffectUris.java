/*
 * Wraps android.net.Uri so effect parameters travel as a query string: UriReader reads named
 * parameters from a parsed string, and UriWriter gathers them into one.
 */
package jp.co.draratro.mc.musicpro.video.effect;

import android.net.Uri;

public class EffectUris {
	private EffectUris() {
	}

	public static class UriReader {
		private final Uri uri;

		private UriReader(Uri uri) {
			this.uri = uri;
		}

		public static UriReader parse(String uri) {
			// A null string gives a null reader, so callers must check the result before calling
			// getParam.
			if (uri == null) {
				return null;
			}
			return new UriReader(Uri.parse(uri));
		}

		public String getParam(String key) {
			return uri.getQueryParameter(key);
		}
	}

	public static class UriWriter {
		private final Uri.Builder builder = new Uri.Builder();

		/**
		 * With no scheme or path set, the string holds only the query, for example
		 * "?strength=0.5".
		 */
		public String build() {
			return builder.build().toString();
		}

		public void appendParam(String key, String param) {
			builder.appendQueryParameter(key, param);
		}
	}
}
