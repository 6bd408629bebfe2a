/*
 * File helpers that copy a file, write or append a string, and read a file back into a string.
 * Each runs inside a synchronized block on the shared DATA_LOCK, so none of them overlap each
 * other. Failures are logged through Log.stackTrace and reported as a false or null result instead
 * of being thrown.
 */
package jp.ralrerio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.channels.FileChannel;

/**
 * ファイル処理
 */
public class FileUtil {

	/**
	 * 排他処理用ロックオブジェクト
	 */
	public static final Object[] DATA_LOCK = new Object[0];
	
	/**
	 * バイナリーのコピーを行う
	 * @param fin 入力ファイル
	 * @param fout 出力ファイル
	 * @return true:成功 false:失敗
	 */
	public static boolean fileCopy(File fin, File fout) {
		boolean isSuccess = true;
		
		// Opening the output stream truncates an existing fout. Both channels are closed in
		// finally even after a failure, and a close error is logged without changing the result.
		synchronized (DATA_LOCK) {
			FileChannel src = null;
			FileChannel dst = null;
			try {
				src = new FileInputStream(fin).getChannel();
				dst = new FileOutputStream(fout).getChannel();
				src.transferTo(0, src.size(), dst);
			} catch (IOException ie) {
				Log.stackTrace(ie);
				isSuccess = false;
			} finally {
				if(src != null && src.isOpen()) {
					try {
						src.close();
					} catch (IOException e) {
						Log.stackTrace(e);
					}
				}
				if(dst != null && dst.isOpen()) {
					try {
						dst.close();
					} catch (IOException e) {
						Log.stackTrace(e);
					}
				}
				
			}
		}
		return isSuccess;

	}
	
	/**
	 * 文字列をファイルに書き込む
	 * @param src 書き込むテキスト
	 * @param f 保存先
	 * @return true:成功 false:失敗
	 */
	public static boolean writeStringAsFile(String src, File f) {
		
		synchronized (DATA_LOCK){
			boolean isSuccess = false;
			try {
				if(f != null) {
					// 保存先としてファイル
					f.createNewFile();
					// Without the append flag, FileWriter replaces any previous content. Closing
					// in finally flushes the 1024-char buffer, and a write or close error yields
					// false.
					Writer fout = new BufferedWriter(new FileWriter(f),
							1024);
					try {
						fout.write(src);
					} finally {
						fout.close();
					}
					isSuccess = true;
				}
			} catch (IOException e) {
				Log.stackTrace(e);
			}
			
			return isSuccess;
		}
	}
	
	
	/**
	 * 文字列をファイルに追記する
	 * @param src 書き込むテキスト
	 * @param f 保存先
	 * @return true:成功 false:失敗
	 */
	public static boolean appendStringToFile(String src, File f) {
		
		synchronized (DATA_LOCK){
			boolean isSuccess = false;
			try {
				// canWrite is false for a file that does not exist yet, so this only appends to
				// existing writable files and otherwise returns false.
				if(f != null && f.canWrite()) {
					// 保存先としてファイル
					f.createNewFile();
					Writer fout = new BufferedWriter(new FileWriter(f, true),
							1024);
					try {
						fout.write(src);
					} finally {
						fout.close();
					}
					isSuccess = true;
				}
			} catch (IOException e) {
				Log.stackTrace(e);
			}
			
			return isSuccess;
		}
	}

	/**
	 * ファイルから文字列を取得する
	 * @param f 読み込み元
	 * @return ファイルから読み込んだ文字列 読み込みに失敗した場合 null
	 */
	public static String readFileAsString(File f) {
		
		synchronized (DATA_LOCK) {
			StringBuilder fIn = null;
			
			try {
				if(f != null && f.canRead()) {
					fIn = new StringBuilder();
					BufferedReader fReader = new BufferedReader(
							new FileReader(f), 1024);
					String sLine = null;
					try {
						while ((sLine = fReader.readLine()) != null) {
							// Every line gets the platform line separator, so the result always
							// ends with one and CRLF files come back with the platform ending. An
							// empty readable file gives an empty string.
							fIn.append(sLine + System.getProperty("line.separator"));
							
						} 
					} finally {
						fReader.close();
					}
				}
			} catch (IOException e) {
				Log.stackTrace(e);
				fIn = null;
			}
			
			// Null is returned for a null or unreadable file and when reading fails.
			return fIn != null?fIn.toString():null;
		}
	}
	
	
	private FileUtil(){
		
	}
}
