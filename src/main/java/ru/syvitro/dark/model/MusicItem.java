/*
 * Holds one audio track's metadata as strings and ints, with getters, setters, a copy constructor
 * and Parcelable support. writeToParcel and the Parcel constructor form a pair that writes and
 * reads the same 18 fields in the same order, and CREATOR rebuilds items through that constructor.
 * Only getPlayList and getUser turn null into an empty string; every other getter returns its
 * field as stored.
 */
package ru.syvitro.dark.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicItem implements Parcelable {
	
	private int uid;
	private int _id;
	private int section;
	private boolean isBlock;

	private String id;
	private String title;
	private String artist;
	private String image;
	private String url;
	private String uri;
	private String duration;
	private String hash;
	private String cacheFolder;
	private String cacheName;
	private String owner_id;
	private String action;
	private String playList;
	private String user;

	public MusicItem () {}

	/**
	 * Fills every field except uid, playList, user and cacheName, which keep their defaults: 0 for
	 * uid and null for the strings, so getPlayList and getUser return empty strings.
	 */
	public MusicItem(final boolean isBlock, final String action, final String cacheFolder, final String id, final String owner_id, final String artist,
                     final String title, final String duration, final String image, final String url, final String uri,
                     final String hash, final int _id, final int section) {
		this.id = id;
		this.isBlock = isBlock;
		this.action = action;
		this.cacheFolder = cacheFolder;
		this.owner_id = owner_id;
		this.artist = artist;
		this.title = title;
		this.duration = duration;
		this.image = image;
		this.url = url;
		this.uri = uri;
		this.hash = hash;
		this._id = _id;
		this.section = section;
	}

	/**
	 * Sets only _id; every other field stays at its default.
	 */
	public MusicItem(int _id) {
		this._id = _id;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: _id, id, title, duration, artist, image,
	 * url, uri, hash, owner_id, section, uid, cacheFolder, action, playList, user, cacheName,
	 * isBlock. Adding, removing or reordering a field on one side only shifts every later read and
	 * corrupts the item.
	 */
	protected MusicItem(Parcel in) {
		_id = in.readInt();
		id = in.readString();
		title = in.readString();
		duration = in.readString();
		artist = in.readString();
		image = in.readString();
		url = in.readString();
		uri = in.readString();
		hash = in.readString();
		owner_id = in.readString();
		section = in.readInt();
		uid = in.readInt();
		cacheFolder = in.readString();
		action = in.readString();
		playList = in.readString();
		user = in.readString();
		cacheName = in.readString();
		// isBlock travels as one byte, 1 for true and 0 for false, and any nonzero byte reads back
		// as true.
		isBlock = in.readByte() != 0;
	}

	/**
	 * Copies all 18 fields; Strings are immutable, so the copy and the source can be changed
	 * independently through the setters.
	 */
	public MusicItem(MusicItem musicItem) {
		_id = musicItem._id;
		id = musicItem.id;
		title = musicItem.title;
		duration = musicItem.duration;
		artist = musicItem.artist;
		image = musicItem.image;
		url = musicItem.url;
		uri = musicItem.uri;
		hash = musicItem.hash;
		owner_id = musicItem.owner_id;
		section = musicItem.section;
		uid = musicItem.uid;
		cacheFolder = musicItem.cacheFolder;
		action = musicItem.action;
		playList = musicItem.playList;
		user = musicItem.user;
		cacheName = musicItem.cacheName;
		isBlock = musicItem.isBlock;
	}

	/**
	 * Required by the Parcelable contract; newArray returns an array of nulls of the requested
	 * size.
	 */
	public static final Creator<MusicItem> CREATOR = new Creator<MusicItem>() {
		@Override
		public MusicItem createFromParcel(Parcel in) {
			return new MusicItem(in);
		}

		@Override
		public MusicItem[] newArray(int size) {
			return new MusicItem[size];
		}
	};

	public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

	public String getPlayList() {
		// Returns an empty string instead of null, so callers can compare or concatenate it
		// without a null check.
		return playList == null ? "" : playList;
	}

	public void setPlayList(final String playList) {
		this.playList = playList;
	}
	
	public String getUser() {
		// Same null-to-empty rule as getPlayList.
		return user == null ? "" : user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getOwner_id() {
		return owner_id;
	}

	public void setOwner_id(final String owner_id) {
		this.owner_id = owner_id;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(final int _id) {
		this._id = _id;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(final String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(final String uri) {
		this.uri = uri;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(final String duration) {
		this.duration = duration;
	}

	public String getArtist() {
		return artist;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(final String hash) {
		this.hash = hash;
	}

	public void setArtist(final String artist) {
		this.artist = artist;
	}

	public int getSection() {
		return section;
	}

	public void setSection(final int section) {
		this.section = section;
	}

	public String getCacheFolder() {
		return cacheFolder;
	}

	public void setCacheFolder(final String cacheFolder) {
		this.cacheFolder = cacheFolder;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(final int uid) {
		this.uid = uid;
	}

	public String getAction() {
		return action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public boolean isBlock() {
		return isBlock;
	}

	public void setBlock(boolean block) {
		isBlock = block;
	}

    @Override
  	public String toString() {
  		// Includes every field; null strings print as the text null.
  		return  "MusicItem{" +
  				"uid=" + uid +
  				", id='" + id + '\'' +
  				", duration='" + duration + '\'' +
  				", title='" + title + '\'' +
  				", artist='" + artist + '\'' +
  				", url='" + url + '\'' +
  				", _id=" + _id +
  				", image='" + image + '\'' +
  				", uri='" + uri + '\'' +
  				", hash='" + hash + '\'' +
  				", cacheFolder='" + cacheFolder + '\'' +
				", cacheName='" + cacheName + '\'' +
  				", owner_id='" + owner_id + '\'' +
  				", action='" + action + '\'' +
  				", section=" + section +
  				", playList='" + playList + '\'' +
  				", user='" + user + '\'' +
				", 'isBlock'='" + isBlock + '\'' +
  				'}';
  	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// This order must stay in step with the MusicItem(Parcel) constructor.
		parcel.writeInt(_id);
		parcel.writeString(id);
		parcel.writeString(title);
		parcel.writeString(duration);
		parcel.writeString(artist);
		parcel.writeString(image);
		parcel.writeString(url);
		parcel.writeString(uri);
		parcel.writeString(hash);
		parcel.writeString(owner_id);
		parcel.writeInt(section);
		parcel.writeInt(uid);
		parcel.writeString(cacheFolder);
		parcel.writeString(action);
		parcel.writeString(playList);
		parcel.writeString(user);
		parcel.writeString(cacheName);
		parcel.writeByte((byte) (isBlock ? 1 : 0));
	}
}
