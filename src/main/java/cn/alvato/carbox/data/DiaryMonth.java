package cn.alvato.carbox.data;

/**
 * Monthly totals of the same measures as DiaryInfo, without the per-day date fields. DBHelper
 * drops its table on upgrade.
 */
public class DiaryMonth {
	private int id;
	private String userId;
	private String fule;
	private String mileNight;
	private String driveTimeNight;
	private String acceleration;
	private String speedU120;
	private String mile;
	private String tvspeed;
	private String highestSpeed;
	private String brakes;
	private String month;
	/**
	 * Plain boolean, so it defaults to false until set.
	 */
	private boolean flag;
	private String driveTime;
	private String fatigueDriving;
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
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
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
