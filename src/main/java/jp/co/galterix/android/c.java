package jp.co.galterix.android;

/**
 * AdManager.a() が返す型（コンパイルに要る分だけ）
 */
public class c {
}
