/*
 * Outgoing chat request that inherits the fixed version 2 from Bean and adds sender, recipient,
 * message text, chat IDs, album and a review marker. forced, isServiceExecute, targetSex and mode
 * are ints, while the IDs are strings. getMode returns the int chat mode, whereas getGetMode
 * returns the separate string field getMode.
 */
package receiver.Bean;

public class SendMessageBean extends Bean
{

	private int		forced;
	private String	process;
	private String	userId;
	private String	userQ;
	private String	toId;
	private String	message;
	private String	deviceChatId;
	private String	serverChatId;
	/**
	 * A string kept apart from the int mode field below, despite the similar accessor names.
	 */
	private String	getMode;
	private String albumID;
	/**
	 * Stored as an int with no check on its value.
	 */
	private int 	isServiceExecute;

	private String reviewAlertID;		//審査用マーカーID
	private int targetSex;				// 送信相手の性別

	private int mode;					// チャットモード

	public String getProcess()
	{
		return process;
	}

	public void setProcess( String process )
	{
		this.process = process;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId( String userId )
	{
		this.userId = userId;
	}

	public String getUserQ()
	{
		return userQ;
	}

	public void setUserQ( String userQ )
	{
		this.userQ = userQ;
	}

	public String getToId()
	{
		return toId;
	}

	public void setToId( String toId )
	{
		this.toId = toId;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	/**
	 * The accessor names use ChatID, while the field is deviceChatId.
	 */
	public String getDeviceChatID()
	{
		return deviceChatId;
	}

	public void setDeviceChatID( String deviceChatId )
	{
		this.deviceChatId = deviceChatId;
	}

	public String getServerChatID()
	{
		return serverChatId;
	}

	public void setServerChatID( String serverChatId )
	{
		this.serverChatId = serverChatId;
	}

	public int getForced()
	{
		return forced;
	}

	public void setForced( int forced )
	{
		this.forced = forced;
	}

	public String getGetMode()
	{
		return getMode;
	}

	public void setGetMode( String getMode )
	{
		this.getMode = getMode;
	}

	public String getAlbumID(){
		return albumID;
	}
	public void setAlbumID( String albumID ){
		this.albumID = albumID;
	}

	public int getIsServiceExecute(){ return isServiceExecute; }
	public void setIsServiceExecute( int isServiceExecute ){ this.isServiceExecute = isServiceExecute; }

	public String getReviewAlertID() { return this.reviewAlertID; }
	public void setReviewAlertID( String reviewAlertID ) {
		this.reviewAlertID = reviewAlertID;
	}

	public int getTargetSex() { return this.targetSex; }
	public void setTargetSex( int targetSex ) {
		this.targetSex = targetSex;
	}


	public int getMode() { return this.mode; }
	public void setMode( int mode ) { this.mode = mode; }
}
