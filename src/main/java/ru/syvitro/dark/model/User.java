package ru.syvitro.dark.model;

/**
 * A friend: id, "name surname" title and photo URL.
 */
public class User {
	private String id;
	private String title;
	private String photo;

	public User() {}

	public User(String id, String title, String image) {
		this.id = id;
		this.title = title;
		this.photo = image;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * Single-quoted JSON; callers swap the quotes and store it with a track, CacheService parses it back.
	 */
	@Override
	public String toString() {
		return "{'id':'" + id + "','title':'" + title + "','image':'" + photo + "'}";
	}
}
