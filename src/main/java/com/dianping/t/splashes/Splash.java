/*
 * Holds one splash-image record as kept in the local table: the server's splash id, image URL, a
 * begin/end display window, the local file name the image is saved under, and the city it applies
 * to. The FIELD_ constants are the column names that the data-access code uses to create the
 * table, to read cursor columns and to fill content values.
 */
package com.dianping.t.splashes;

public class Splash {
	
	public static final String FIELD_ID = "_id";
	public static final String FIELD_SPLASH_ID = "SplashId";
	public static final String FIELD_IMAGE_URL = "ImageUrl";
	public static final String FIELD_BEGIN_TIME = "BeginTime";
	public static final String FIELD_END_TIME = "EndTime";
	public static final String FIELD_FILE_NAME = "FileName";
	public static final String FIELD_CITY = "City";

	/**
	 * Boxed so it can stay null for records built from server data; SQLite assigns the value on
	 * insert through the autoincrement key.
	 */
	Integer id;
	int splashId;
	String imageUrl;
	/**
	 * The manager compares begin and end against the current time in whole seconds.
	 */
	int beginTime;
	int endTime;
	String fileName;
	/**
	 * Kept as the decimal text of the city number, matching the City VARCHAR column and the string
	 * bind arguments in queries.
	 */
	String cityid;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public int getSplashId() {
		return splashId;
	}
	public void setSplashId(int splashId) {
		this.splashId = splashId;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public int getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}
	public int getEndTime() {
		return endTime;
	}
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getCityid() {
		return cityid;
	}
	public void setCityid(String cityid) {
		this.cityid = cityid;
	}
	
	public Splash(Integer id, int splashId, String imageUrl, int beginTime, int endTime, String fileName, String cityid){
		this.id =  id;
		this.splashId = splashId;
		this.imageUrl = imageUrl;
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.fileName = fileName;
		this.cityid = cityid;
	}
	
	/**
	 * Used for records parsed from the server response, which have no table row yet, so id stays
	 * null.
	 */
	public Splash (int splashId, String imageUrl, int beginTime, int endTime, String fileName, String cityid){
		this.splashId = splashId;
		this.imageUrl = imageUrl;
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.fileName = fileName;
		this.cityid = cityid;
	}

}
