/*
 * Keeps one process-wide WebSocket connection in static fields: connect creates, probes or
 * replaces it, send writes to it, and close tears it down. webSocketOpened is a flag these methods
 * set, not a live check of the socket. setAppOperate(0) makes connect do nothing until a non-zero
 * value is set again.
 */
package moc.choppertaro;

import de.roderick.weberknecht.WebSocket;
import de.roderick.weberknecht.WebSocketConnection;
import de.roderick.weberknecht.WebSocketEventHandler;
import de.roderick.weberknecht.WebSocketException;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import moc.choppertaro.util.Logger;

import net.arnx.jsonic.JSON;

import receiver.Bean.HeartbeatBean;

public class WebSocketManager
{
	private static String Tag = "WebSocketManager";
	
	private static WebSocket websocket = null;
	private static boolean webSocketOpened = false;
	private static Integer AppOperate = 1;
	
	public static boolean isOpend()
	{
		return webSocketOpened;
	}
	
	public static void setAppOperate(Integer appOperate)
	{
		AppOperate = appOperate;
	}
	
	public static void connect(String url,WebSocketEventHandler handler) throws SocketTimeoutException
	{
		if(AppOperate != 0)
		{
		try
		{
			URI uri = new URI(url);
			Logger.d(Tag,"websocket connect:"+websocket);
			// The new connection is stored before it is opened, so a failed open still leaves it
			// in place and the next connect call takes the probe branch.
			if(websocket == null)
			{
				websocket = new WebSocketConnection(uri);
	            websocket.setEventHandler(handler);
	            
	            synchronized (websocket) 
	            {
	            	try
		            {
			            websocket.connect();
			            webSocketOpened = true;
		            }
		            catch(ArrayIndexOutOfBoundsException aobe)
		            {
		            	aobe.printStackTrace();
		            	Logger.d(Tag,"ArrayIndexOutOfBoundsException " + aobe.getMessage());
		            	webSocketOpened = false;
		            	
		            }
		            catch (Exception e)
		            {
		            	Logger.d(Tag,"Exception " + e.getMessage());
		            	e.printStackTrace();
		            	webSocketOpened = false;
		            	
		            }
				}
			}
			else
			{	
				synchronized (websocket) 
				{
					try
					{
						// Probe the existing connection with a heartbeat; reconnect if it fails
						HeartbeatBean HeartbeatBean = new HeartbeatBean();
						String json = JSON.encode(HeartbeatBean);
						boolean ret = send(json);
						if(!ret)
						{
							websocket = new WebSocketConnection(uri);
				            websocket.setEventHandler(handler);
				            websocket.connect();
				            webSocketOpened = true;
						}
					}
					catch(WebSocketException error)
					{
						Logger.d(Tag,"WebSocketException " + error.getMessage());
						error.printStackTrace();
						webSocketOpened = false;
					}
					catch (Exception e)
					{
						Logger.d(Tag,"Exception " + e.getMessage());
						e.printStackTrace();
						webSocketOpened = false;
					}
				}
			}
		}
		catch(URISyntaxException e)
		{
			Logger.d(Tag,"URISyntaxException " + e.getMessage());
			e.printStackTrace();
			webSocketOpened = false;
		}
		catch(WebSocketException e)
		{
			e.printStackTrace();
			Logger.d(Tag,"WebSocketException " + e.getMessage());
			webSocketOpened = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.d(Tag,"WebSocketException " + e.getMessage());
			webSocketOpened = false;
		}
		}
	}
	
	/**
	 * Returns false instead of throwing on any failure, including a call made before connect has
	 * stored a connection; connect relies on this to detect a dead socket.
	 */
	public static boolean send(String message)
	{
		boolean ret = true;
		try
		{
			Logger.d(Tag,"send"+message);
			websocket.send(message);
		}
		catch(WebSocketException wse)
		{
			ret = false;
			Logger.d(Tag,"send err " + wse.getMessage());
			wse.printStackTrace();
		}
		catch (Exception e)
		{
			ret = false;
			Logger.d(Tag,"send err " + e.getMessage());
			e.printStackTrace();
		}
		return ret;
		
	}

	/**
	 * If closing throws, websocket and the flag are left unchanged, so a later connect still
	 * probes the old object.
	 */
	public static synchronized void close()
	{
		if(websocket == null)
		{
			return;
		}
		try
		{
			websocket.close();
			webSocketOpened = false;
			websocket = null;
			Logger.d(Tag,"websocket:Close");
		}
		catch(WebSocketException wse)
		{
			Logger.d(Tag,"close err " + wse.getMessage());
			wse.printStackTrace();
		}
	}
}
