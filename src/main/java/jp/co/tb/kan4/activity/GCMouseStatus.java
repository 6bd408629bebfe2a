/*
 * Holds one queued entry for the delay queue; which group of fields is used depends on type.
 */
package jp.co.tb.kan4.activity;

/**
 * GCMouseDelayのキューの1件
 */
class GCMouseStatus {
	/** 1: 入力, 2: マウス位置 */
	int type;
	/** キューに入れた時刻(ms) */
	long time;
	/** trueなら長い遅延で送る */
	boolean check;

	int device_number;
	int axis;
	int value;

	int axisx;
	int axisy;
	int x;
	int y;
}
