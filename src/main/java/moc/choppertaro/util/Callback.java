/*
 * Single-method contract for reporting a task result as ERROR or SUCCESS, together with a code
 * saying what ran and a map of details.
 */
package moc.choppertaro.util;

import java.util.Map;

public abstract interface Callback
{
	public final static int ERROR =  -1;
	public final static int SUCCESS =  0;

	abstract void callbackTask( int resultType, int what, Map<String,Object> info );
}
