/*
 * Stand-in for the ad SDK's type jp.co.galterix.android.b.c (not served here): only the members
 * jp.co.galterix.android.b.a calls, with empty bodies.
 */
package jp.co.galterix.android.b;

final class c {

	c(jp.co.galterix.android.c b){
	}

	void a(){
	}

	void b(){
	}

	void a(String spotId){
	}
}
