package jp.co.galterix.android.b;

/**
 * jp.co.galterix.android.b.a が呼ぶ型（コンパイルに要る分だけ、中身はない）
 */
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
