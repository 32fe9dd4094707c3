package jp.co.galterix.android;

/**
 * jp.co.galterix.android.b.a が実装する型（コンパイルに要る分だけ）
 */
public interface e {
}
