/*
 * Wraps an AppAdForce AdManager: the private constructor keeps it, passes the object returned by
 * its a() to a new c, and each private method forwards its call to that c.
 */
package jp.co.galterix.android.b;

import jp.appAdForce.android.AdManager;
import jp.co.galterix.android.e;

/**
 * <p>
 * AppAdForce SDKのAdManagerクラスをラップしたクラスです。
 * </p>
 * 
 */
public final class a implements e {
	
    private AdManager  a  = null;
    private jp.co.galterix.android.c  b    = null;
    private c c = null;

    /**
     * Private, so instances come only from inside this class; b must be set before c is built from
     * it.
     */
    private a(AdManager adManager){
    	// AdManagerの設定
    	this.a = adManager;
    	
        // AdManagerから取得したオブジェクトを保持
        b = adManager.a();
        
        // 取得したオブジェクトを渡して生成
        c = new c(b);
    }
	
	private void a(){
		c.a();
	}
	
	
	private void b(){
		c.b();
	}
	
	
	private void a(String spotId){
		c.a(spotId);
	}

	
}
