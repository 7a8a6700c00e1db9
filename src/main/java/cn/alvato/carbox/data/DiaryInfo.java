package cn.alvato.carbox.data;

/**
 * Per-day driving record; all figures are held as strings. Its table name is read by DBHelper
 * through ClassUtils, so renaming the class changes the table.
 */
public class DiaryInfo {
	private int id;
	private String userId;
	private String dateTime;
	private String fule;
	/**
	 * Night mileage, kept apart from the total in mile.
	 */
	private String mileNight;//夜间里程
	private String driveTimeNight;
	private String acceleration;//急加速
	private String speedU120;//超速
	private String mile;
	private String tvspeed;//平均车速
	private String highestSpeed;//最大车速
	private String brakes;//急刹车
	/**
	 * Month key shared with DiaryMonth for grouping daily records.
	 */
	private String month;
	private String lastDate;
	private String driveTime;
	private String fatigueDriving;//疲劳驾驶
	public String getLastDate() {
		return lastDate;
	}
	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}
	public String getFatigueDriving() {
		return fatigueDriving;
	}
	public void setFatigueDriving(String fatigueDriving) {
		this.fatigueDriving = fatigueDriving;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getFule() {
		return fule;
	}
	public void setFule(String fule) {
		this.fule = fule;
	}
	public String getDateTime() {
		return dateTime;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public String getMileNight() {
		return mileNight;
	}
	public void setMileNight(String mileNight) {
		this.mileNight = mileNight;
	}
	public String getDriveTimeNight() {
		return driveTimeNight;
	}
	public void setDriveTimeNight(String driveTimeNight) {
		this.driveTimeNight = driveTimeNight;
	}
	public String getAcceleration() {
		return acceleration;
	}
	public void setAcceleration(String acceleration) {
		this.acceleration = acceleration;
	}
	public String getSpeedU120() {
		return speedU120;
	}
	public void setSpeedU120(String speedU120) {
		this.speedU120 = speedU120;
	}
	public String getMile() {
		return mile;
	}
	public void setMile(String mile) {
		this.mile = mile;
	}
	public String getTvspeed() {
		return tvspeed;
	}
	public void setTvspeed(String tvspeed) {
		this.tvspeed = tvspeed;
	}
	public String getHighestSpeed() {
		return highestSpeed;
	}
	public void setHighestSpeed(String highestSpeed) {
		this.highestSpeed = highestSpeed;
	}
	public String getBrakes() {
		return brakes;
	}
	public void setBrakes(String brakes) {
		this.brakes = brakes;
	}
	public String getDriveTime() {
		return driveTime;
	}
	public void setDriveTime(String driveTime) {
		this.driveTime = driveTime;
	}
	

}
