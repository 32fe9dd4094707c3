/*
 * Holds notification settings as ints: app icon, manner mode, vibration, message preview in the
 * notification area, and point alerts. Setters store values without range checks.
 */
package receiver.Bean;

public class SettingsBean
{
	private int	icon;			// アプリアイコン
	private int	manner;			// マナーモード
	private int	vibration;		// バイブレーション
	private int	notifer;		// 通知エリア冒頭メッセージ表示
	private int alert_point;	// ポイント通知

	public int getIcon()
	{
		return icon;
	}

	public void setIcon( int icon )
	{
		this.icon = icon;
	}

	public int getManner()
	{
		return manner;
	}

	public void setManner( int manner )
	{
		this.manner = manner;
	}

	public int getVibration()
	{
		return vibration;
	}

	public void setVibration( int vibration )
	{
		this.vibration = vibration;
	}

	public int getNotifer()
	{
		return notifer;
	}

	public int getAlertPoint(){
		return alert_point;
	}

	public void setNotifer( int notifer )
	{
		this.notifer = notifer;
	}

	/**
	 * The alert_point field is exposed through the camelCase getAlertPoint and setAlertPoint.
	 */
	public void setAlertPoint( int alert_point) {
		this.alert_point = alert_point;
	}
}
