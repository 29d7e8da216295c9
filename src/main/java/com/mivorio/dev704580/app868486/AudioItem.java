package com.mivorio.dev704580.app868486;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's url is a file name under the playlist's folder in
 * the app's assets; every other track's url is an http(s) address.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types named in the screens' _track_types arrays.
	 */
	public enum StreamType {
		/** A file in the app's assets. */
		ASSET,
		/** A remote file that can be downloaded and cached. */
		REMOTE,
		/** A live (Shoutcast/ICY) stream. */
		LIVE,
		/** A remote .m3u playlist, replaced by its entries when the playlist is expanded. */
		M3U;

		public boolean isLive() {
			return this == LIVE;
		}

		public boolean isExpandable() {
			return this == M3U;
		}
	}

	public String		title;
	public String		description;
	public String		url;
	public StreamType	streamType;
	public String		artist;
	public String		album;
	public String		year;
	public String		duration;

	public AudioItem(String title, String description, String url, StreamType streamType) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.streamType = streamType;
	}

	/**
	 * An item that is the same track as no real one.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", StreamType.ASSET);
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	public boolean isDownloadable() {
		return !isAsset() && url != null && url.length() > 0;
	}

	/**
	 * Only web addresses are shared; an asset's file name means nothing outside the app.
	 */
	public boolean isUrlShareable() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && eq(url, other.url) && eq(title, other.title);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	private static boolean eq(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		url = in.readString();
		streamType = StreamType.valueOf(in.readString());
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		duration = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(streamType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(duration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
