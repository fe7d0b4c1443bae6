package ru.syvitro.dark.model;

/**
 * A playlist: id, owner id, title, cover URL and the access hash its tracks are loaded with.
 */
public class PlayList {
	private String id;
	private String ownerID;
	private String title;
	private String image;
	private String accessHash;

	public PlayList() {}

	public PlayList(String id, String ownerID, String title, String image, String accessHash) {
		this.id = id;
		this.ownerID = ownerID;
		this.title = title;
		this.image = image;
		this.accessHash = accessHash;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getAccessHash() {
		return accessHash;
	}

	public void setAccessHash(String accessHash) {
		this.accessHash = accessHash;
	}

	/**
	 * Single-quoted JSON; callers swap the quotes and store it with a track, CacheService parses it back.
	 */
	@Override
	public String toString() {
		return "{'id':'" + id + "','owner_id':'" + ownerID + "','title':'" + title + "','image':'"
				+ image + "','access_hash':'" + accessHash + "'}";
	}
}
