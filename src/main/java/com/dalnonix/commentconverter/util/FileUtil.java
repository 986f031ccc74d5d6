/*
 * Static helpers for file work: copying and moving files, deleting a directory's files by type,
 * filling buffers and reading little-endian numbers from streams or RandomAccessFile, reading and
 * writing text files, listing a directory in a chosen order, and picking a writable work
 * directory. The largest part classifies the .xml or .hdp file that shares a path's base name by
 * text markers in its content, and pulls a movie id out of it. The FILE_TYPE_ codes returned by
 * getXmlFileType and getHdpFileType are the codes getMovieId uses to choose its extraction method,
 * and allDeleteFile filters through getHdpFileType. No state is shared between calls, and the
 * methods that open files close them before returning.
 */
package com.dalnonix.commentconverter.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly. The FILE_SORT_
 * values 0 to 5 are the kind codes fileSort switches on. The FILE_TYPE_ codes 0 to 15 are what the
 * two type detectors return and what getMovieId and allDeleteFile compare against.
 */
public abstract class FileUtil {
	
	/** ソートファイル名 昇順 */
	public static final int FILE_SORT_NAME_ASC = 0;
	/** ソートファイル名 降順 */
	public static final int FILE_SORT_NAME_DESC = 1;
	/** ソートファイル日時 昇順 */
	public static final int FILE_SORT_DATE_ASC = 2;
	/** ソートファイル日時 降順 */
	public static final int FILE_SORT_DATE_DESC = 3;
	/** ソートファイルサイズ 昇順 */
	public static final int FILE_SORT_SIZE_ASC = 4;
	/** ソートファイルサイズ 降順 */
	public static final int FILE_SORT_SIZE_DESC = 5;
	
	/** ファイルタイプ 不明 */
	public static final int FILE_TYPE_UNKNOW = 0;
	/** ファイルタイプ XML */
	public static final int FILE_TYPE_DALNONIX = 1;
	/** ファイルタイプ XML noSub */
	public static final int FILE_TYPE_NOSUB = 2;
	/** ファイルタイプ HDP noSub */
	public static final int FILE_TYPE_NOSUB_HDP = 3;
	/** ファイルタイプ XML Saymove */
	public static final int FILE_TYPE_SAYMOVE = 4;
	/** ファイルタイプ HDP Saymove */
	public static final int FILE_TYPE_SAYMOVE_HDP = 5;
	/** ファイルタイプ XML MOMOIRO */
	public static final int FILE_TYPE_MOMOIRO = 6;
	/** ファイルタイプ HDP MOMOIRO */
	public static final int FILE_TYPE_MOMOIRO_HDP = 7;
	/** ファイルタイプ HDP b9dm */
	public static final int FILE_TYPE_B9DM_HDP = 8;
	/** ファイルタイプ HDP anitube */
	public static final int FILE_TYPE_ANITUBE_HDP = 9;
	/** ファイルタイプ HDP kissanime */
	public static final int FILE_TYPE_KISSANIME_HDP = 10;
	/** ファイルタイプ HDP youtube */
	public static final int FILE_TYPE_YOUTUBE_HDP = 11;
	/** ファイルタイプ HDP FC2 */
	public static final int FILE_TYPE_FC2_HDP = 12;
	/** ファイルタイプ XML Nico */
	public static final int FILE_TYPE_NICO = 13;
	/** ファイルタイプ HDP Nico */
	public static final int FILE_TYPE_NICO_HDP = 14;
	/** ファイルタイプ HDP Local File */
	public static final int FILE_TYPE_LOCAL_FILE = 15;
	
	//FileChannel使用フラグ
	private static final boolean USE_FILE_CHANNEL = false;
	
	/**
	 * ファイルコピー
	 * @param source コピー元ファイル
	 * @param dest コピー先ファイル
	 * @throws IOException ファイルコピー時の入出力エラー
	 */
	public static void copyFile(File source, File dest) throws IOException
	{
		// Copies by opening the source, reading its size through its channel, sizing the
		// destination to that length, and then streaming bytes from the start in 8024-byte chunks.
		InputStream in = null;
		boolean isOutputStreamUsed = false;
		OutputStream out = null;
		FileInputStream inChannel = null;
		RandomAccessFile outChannel = null;
		try
		{
			//バッファ経由でファイル読み込み・書き込み
			byte[] buf = new byte[8024];
			// If the source cannot be opened, the exception leaves before the destination is
			// created or changed.
			inChannel = new FileInputStream(source);
			in = inChannel;
			FileChannel srcChannel = inChannel.getChannel();
			long srcChannelSize = srcChannel.size();
			in = new BufferedInputStream(in);
			outChannel = new RandomAccessFile(dest, "rw");
			// Mode rw creates the destination if it is absent. setLength cuts an existing longer
			// destination down, so no stale tail survives: a 10-byte source copied over a 50-byte
			// file leaves exactly 10 bytes.
			outChannel.setLength(srcChannelSize);
			// Writes begin at offset 0 and overwrite whatever the file held.
			outChannel.seek(0);
			int readSize = 0;
			// A read result of -1 marks the end of the stream and ends the loop.
			while((readSize = in.read(buf)) >= 0)
			{
				outChannel.write(buf,0,readSize);
			}
		}
		finally
		{
			// Each stream is closed only if it was opened, so a failure opening the destination
			// still closes the input.
			if(inChannel != null)
			{
				inChannel.close();
			}
			if(outChannel != null)
			{
				outChannel.close();
			}
			if(in != null)
			{
				closeIgnoreException(in);
			}
			if(isOutputStreamUsed)
			{
				closeIgnoreException(out);
			}
		}
	}
	
	/**
	 * ファイル移動
	 * @param source コピー元ファイル
	 * @param dest コピー先ファイル
	 * @return false when the file could not be moved
	 */
	public static boolean moveFile(File source, File dest)
	{
		// renameTo can fail, for example across storage volumes; the fallback copies then deletes
		// the source. A failed copy returns false, leaving the source in place and possibly a
		// partial destination.
		if(!source.renameTo(dest))
		{
			try
			{
				FileUtil.copyFile(source, dest);
				// The result of delete is not checked, so a source that cannot be removed leaves
				// two copies and the method still returns true.
				source.delete();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 指定パスのファイルを全て削除(サブフォルダ内のファイルは対象外)
	 * @param dir 指定ディレクトリ
	 * @param fileType 削除対象のファイルタイプ(0の場合は全ファイル)
	 */
	public static void allDeleteFile(File dir, int fileType)
	{
		// Visits only direct children. A regular file is deleted when fileType is 0, or when
		// getHdpFileType on its path matches fileType; that call reads the .hdp file sharing the
		// base name, so clip.mp4 and clip.hdp are judged by the same clip.hdp. Because
		// FILE_TYPE_UNKNOW is also 0, files of unknown type cannot be selected on their own. If
		// clip.hdp is deleted first, clip.mp4 then reads as unknown and stays, so the outcome
		// depends on the listFiles order.
		try
		{
			//全ファイルリスト作成
			File target = new File(dir.getAbsolutePath());
			File[] list = target.listFiles();
			// listFiles gives null when dir is not a directory or cannot be read, and nothing is
			// deleted then.
			if(list == null)
			{
				return;
			}
			//全ファイルを削除
			for(File file: list)
			{
				//ファイルのみ削除
				if(file.isFile())
				{
					//ファイルタイプ条件適合チェック
					if(fileType == 0 || fileType == FileUtil.getHdpFileType(file.getAbsolutePath()))
					{
						//ファイルを削除
						file.delete();
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends the whole pass and later files stay.
			e.printStackTrace();
		}
	}
	
	/**
	 * ストリームを例外を無視してクローズさせる
	 * @param stream クローズさせるストリーム
	 */
	public static void closeIgnoreException(Closeable stream)
	{
		// stream must not be null. Only IOException is caught and printed; other exceptions reach
		// the caller.
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * InputStreamから完全読み込みする
	 * @param in InputStream
	 * @param b 読み込み先のバッファ
	 * @param offset 格納先のオフセット
	 * @param length 読み込みサイズ
	 * @return 読み込み結果サイズ
	 * @throws IOException ファイル読み込み時の入出力エラー
	 */
	public static int readComplete(InputStream in, byte[] b, int offset, int length) throws IOException
	{
		// Loops because a single read may return fewer bytes than asked. It returns length once
		// the range is filled, returns 0 at once for length 0, and returns the negative read
		// result if the stream ends first, dropping the count already read. Asking for 10 bytes
		// from a stream holding 6 fills b[offset] to b[offset+5] and returns -1.
		int readLength = 0;	//読み込み済みサイズ
		int result;			//読み込みサイズ
		
		while(readLength < length)
		{
			result = in.read(b, offset + readLength, length - readLength);
			if(result < 0)
			{
				return result;
			}
			readLength += result;
		}
		return readLength;
	}
	
	/**
	 * InputStreamから完全読み込みする
	 * @param in InputStream
	 * @param b 読み込み先のバッファ
	 */
	public static int readComplete(InputStream in, byte[] b) throws IOException
	{
		// Fills the whole array starting at index 0.
		return readComplete(in, b, 0, b.length);
	}
	
	/**
	 * RandomAccessFileから完全読み込みする
	 * @param in RandomAccessFile
	 * @param b 読み込み先のバッファ
	 * @param offset バッファに格納を開始するオフセットです。
	 * @param length 読み込みサイズ
	 * @return 読み込み結果サイズ
	 */
	public static int readComplete(RandomAccessFile in, byte[] b, int offset, int length) throws IOException
	{
		// Same loop as the InputStream form. Reading starts at the file's current pointer, which
		// advances by the bytes read.
		int readLength = 0;	//読み込み済みサイズ
		int result;			//読み込みサイズ
		
		while(readLength < length)
		{
			result = in.read(b, offset + readLength, length - readLength);
			if(result < 0)
			{
				return result;
			}
			readLength += result;
		}
		return readLength;
	}
	
	/**
	 * RandomAccessFileから完全読み込みする
	 * @param in RandomAccessFile
	 * @param b 読み込み先のバッファ
	 * @return 読み込み結果サイズ
	 */
	public static int readComplete(RandomAccessFile in, byte[] b) throws IOException
	{
		// Whole-array form, starting at index 0.
		return readComplete(in, b, 0, b.length);
	}
	
	/**
	 * １バイト読み込み
	 * @param in InputStream 
	 */
	public static int readByte(InputStream in) throws EOFException, IOException
	{
		// Returns the next byte as 0 to 255. End of stream becomes EOFException instead of -1, so
		// callers need no sentinel check.
		int temp;
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read byte failed");
		}
		return temp;
	}
	
	/**
	 * ２バイト読み込み(リトルエンディアン)
	 * @param in InputStream 
	 */
	public static int readShortLE(InputStream in) throws EOFException, IOException
	{
		// The low byte comes first: bytes 0x34 then 0x12 give 0x1234, which is 4660. No sign is
		// extended, so the result always lies between 0 and 65535.
		int temp;
		int ret;
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read short failed");
		}
		ret = (temp & 0xff);
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read short failed");
		}
		ret = ret | ((temp & 0xff) << 8);
		return ret;
	}
	
	/**
	 * ４バイト読み込み(リトルエンディアン)
	 * @param in InputStream 
	 */
	public static int readIntLE(InputStream in) throws EOFException, IOException
	{
		// Assembles four bytes from low to high, and the last byte lands in the sign bit. Bytes
		// 0x01, 0x00, 0x00, 0x80 give 0x80000001, a negative int. A stream that ends partway
		// through the value throws EOFException after consuming the bytes that were there.
		int temp;
		int ret;
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = (temp & 0xff);
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = ret | ((temp & 0xff) << 8);
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = ret | ((temp & 0xff) << 16);
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = ret | ((temp & 0xff) << 24);
		
		return ret;
	}
	
	/**
	 * １バイト読み込み
	 * @param in RandomAccessFile 
	 */
	public static int readByte(RandomAccessFile in) throws EOFException, IOException
	{
		// Same contract as the InputStream form; the file pointer advances by one.
		int temp;
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read byte failed");
		}
		return temp;
	}
	
	/**
	 * ２バイト読み込み(リトルエンディアン)
	 * @param in RandomAccessFile 
	 */
	public static int readShortLE(RandomAccessFile in) throws EOFException, IOException
	{
		// Same little-endian order as the InputStream form; the file pointer advances by the bytes
		// consumed.
		int temp;
		int ret;
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read short failed");
		}
		ret = (temp & 0xff);
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read short failed");
		}
		ret = ret | ((temp & 0xff) << 8);
		return ret;
	}
	
	/**
	 * ４バイト読み込み(リトルエンディアン)
	 * @param in RandomAccessFile 
	 */
	public static int readIntLE(RandomAccessFile in) throws EOFException, IOException
	{
		// Same little-endian assembly as the InputStream form, so a high byte of 0x80 or more
		// again yields a negative int.
		int temp;
		int ret;
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = (temp & 0xff);
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = ret | ((temp & 0xff) << 8);
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = ret | ((temp & 0xff) << 16);
		
		temp = in.read();
		if(temp < 0)
		{
			throw new EOFException("read int failed");
		}
		ret = ret | ((temp & 0xff) << 24);
		
		return ret;
	}
	
	/**
	 * ファイル名転換
	 * @param str ファイル名
	 * @return 変換後ファイル名
	 */
	public static String fileNameEncode(String str)
	{
		// Swaps characters that are reserved in file names for full-width counterparts and drops
		// CR and LF; each replace covers every occurrence. For example a:b/c? becomes a：b／c？, and
		// the backslash becomes the full-width yen sign.
		String ret;
		
		ret = str;
		ret = ret.replace(":", "：");
		ret = ret.replace("\\", "￥");
		ret = ret.replace("|", "｜");
		ret = ret.replace(",", "，");
		ret = ret.replace("*", "＊");
		ret = ret.replace("?", "？");
		ret = ret.replace("\"", "”");
		ret = ret.replace("<", "＜");
		ret = ret.replace(">", "＞");
		ret = ret.replace("%", "％");
		ret = ret.replace("/", "／");
		ret = ret.replace("\r", "");
		ret = ret.replace("\n", "");
		
		return ret;
	}

	/**
	 * ファイルからmovie_idを取得する
	 * OutOfMemoryErrorが発生した場合は処理を中断します。
	 * @param fileName 拡張子付きのファイルパス(拡張子をxmlまたはhdpに置き換えて読み込む)
	 * @param fileType ファイルタイプ(b9dm,youtube等のタイプでxmlが存在しない場合は取得しない)
	 * @return movie_id
	 */
	public static String getMovieId(String fileName, int fileType)
	{
		// An empty string means no id was found, the file is missing, or reading failed. The XML
		// branch can also leave null, when a movie or view_counter tag lacks an id attribute and
		// nothing later supplies an id.
		String movieId = "";
		// fileName must contain a period. Everything from the last period on is cut, so /a/b.mp4
		// becomes /a/b; a name without a period throws here, outside the try.
		fileName = fileName.substring(0, fileName.lastIndexOf("."));
		
		InputStream stream = null;
		InputStreamReader reader = null;
		
		//xmlファイル取得
		File targetFile = new File(fileName + ".xml");
		// The .xml file takes precedence. The .hdp file is read only when the .xml is absent and
		// fileType is not one of the five codes below.
		if(!targetFile.exists())
		{
			if(fileType == FileUtil.FILE_TYPE_B9DM_HDP
				|| fileType == FileUtil.FILE_TYPE_ANITUBE_HDP
				|| fileType == FileUtil.FILE_TYPE_KISSANIME_HDP
				|| fileType == FileUtil.FILE_TYPE_YOUTUBE_HDP
				|| fileType == FileUtil.FILE_TYPE_FC2_HDP)
			{
				//B9DM等の場合はIDを取得できないため処理停止
				return movieId;
			}
			//xmlファイルが存在しないときはhdpファイルを確認する
			targetFile = new File(fileName + ".hdp");
		}
		if(targetFile.exists())
		{
			//ファイルオープン
			try
			{
				// The whole file is read into memory as UTF-8 in 4096-char chunks. An
				// OutOfMemoryError on a large file is caught below and leaves the id empty.
				stream = new FileInputStream(targetFile);
				reader = new InputStreamReader(stream, "UTF-8");
				
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				while(true)
				{
					//ファイル読み込み
					int len = reader.read(buf, 0, buf.length);
					if(len < 0)
					{
						break;
					}
					sb.append(buf, 0, len);
				}
				
				//スレッドデータからmovie_idを取得する
				String body = sb.toString();
				//文字列が先頭に \uFEFF から始まっている場合は\uFEFFを取り除く
				if(body.charAt(0) == 0xFEFF)
				{
					// Reached only for a non-empty body. For an empty file the charAt test above
					// throws, and the generic catch turns that into an empty result.
					body = body.substring(1);
				}
				
				// The branch is chosen by fileType, not by which file was found, so the regex
				// forms apply even to an .xml file. Each while loop stops at its first match, so
				// only the first occurrence counts; since . does not match line breaks, the id
				// must sit on the matched line.
				if(fileType == FileUtil.FILE_TYPE_NOSUB_HDP)
				{
					Pattern p = Pattern.compile("<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/.*?.html");
					Matcher m = p.matcher(body);
					while(m.find())
					{
						String mid = m.group();
						// Strips the matched prefix and the .html suffix, so a match ending in
						// abc123.html yields abc123.
						mid = mid.replace("<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/", "");
						mid = mid.replace(".html", "");
						movieId = mid;
						break;
					}
				}
				else if(fileType == FileUtil.FILE_TYPE_SAYMOVE_HDP)
				{
					Pattern p = Pattern.compile("<meta property=\"og:url\" content=\"http://say-move.org/comeplay.php\\?comeid=.*?\"");
					Matcher m = p.matcher(body);
					while(m.find())
					{
						String mid = m.group();
						// The replace target has no backslash because String.replace is literal,
						// unlike the regex above, where ? must be escaped. Every double quote is
						// then removed, including the closing one the lazy match stops at.
						mid = mid.replace("<meta property=\"og:url\" content=\"http://say-move.org/comeplay.php?comeid=", "");
						mid = mid.replace("\"", "");
						movieId = mid;
						break;
					}
				}
				else if(fileType == FileUtil.FILE_TYPE_MOMOIRO_HDP)
				{
					Pattern p = Pattern.compile("params\\['video_id'\\] = '.*?'");
					Matcher m = p.matcher(body);
					while(m.find())
					{
						String mid = m.group();
						// Strips the assignment prefix and every single quote, so
						// params['video_id'] = 'x9' yields x9.
						mid = mid.replace("params['video_id'] = '", "");
						mid = mid.replace("'", "");
						movieId = mid;
						break;
					}
				}
				else if(fileType == FileUtil.FILE_TYPE_MOMOIRO)
				{
					// A match of <movie_id_momoiro>42</movie_id_momoiro> yields 42 once both tags
					// are removed.
					Pattern p = Pattern.compile("<movie_id_momoiro>.*?</movie_id_momoiro>");
					Matcher m = p.matcher(body);
					while(m.find())
					{
						String mid = m.group();
						mid = mid.replace("<movie_id_momoiro>", "");
						mid = mid.replace("</movie_id_momoiro>", "");
						movieId = mid;
						break;
					}
				}
				else
				{
					//その他のタイプ
					body = body.replace("&", "&amp;");
					
					// Every ampersand was escaped above so that bare ones do not stop the pull
					// parser. Entities already present then read back as literal text; for example
					// &lt; comes out as the four characters &lt;.
					XmlPullParser parser = Xml.newPullParser();
					StringReader xmlReader = new StringReader(body);
					//xml読み込み開始
					parser.setInput(xmlReader);
					
					// name holds the most recently opened tag and is cleared at each END_TAG, so
					// text that follows a closing tag is not credited to that element.
					String name = null;
					int eventType;
					while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
					{
						switch(eventType)
						{
							case XmlPullParser.START_TAG:
								//XMLタグ解析開始
								name = parser.getName();
								// getAttributeValue gives null when the id attribute is absent,
								// and the loop then keeps looking for another source.
								if("movie".equals(name))
								{
									try
									{
										//movie_id解析(hdpファイル)
										movieId = parser.getAttributeValue(null, "id");
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								else if("view_counter".equals(name))
								{
									try
									{
										//movie_id解析(xmlファイル)
										movieId = parser.getAttributeValue(null, "id");
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								break;
							case XmlPullParser.TEXT:
								//テキスト解析
								String text = parser.getText();
								// The TEXT of any of these five elements is taken as-is, without
								// trimming, so surrounding whitespace becomes part of the id.
								if(name != null)
								{
									if("movie_id".equals(name))
									{
										movieId = text;
									}
									else if("movie_id_nosub".equals(name))
									{
										movieId = text;
									}
									else if("movie_id_momoiro".equals(name))
									{
										movieId = text;
									}
									else if("video_id".equals(name))
									{
										movieId = text;
									}
									else if("movie_id_nico".equals(name))
									{
										movieId = text;
									}
									
								}
								break;
							case XmlPullParser.END_TAG:
								name = null;
								break;
							default:
								break;
						}
						// Parsing stops at the first non-empty id, so any later candidates in the
						// document are ignored.
						if(!TextUtils.isEmpty(movieId))
						{
							break;
						}
					}
					//XMLファイルクローズ
					xmlReader.close();
				}
			}
			catch(OutOfMemoryError e)
			{
				//メモリエラーが発生した場合は処理を終了する。
				e.printStackTrace();
			}
			catch(Exception e)
			{
				// A parse or I/O failure is printed, and whatever id was found so far is returned.
				e.printStackTrace();
			}
			finally
			{
				//ファイルクローズ
				if(stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if(reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return movieId;
	}
	
	/**
	 * XMLファイルのタイプを取得する
	 * OutOfMemoryErrorが発生した場合は処理を中断します。
	 * @param fileName 拡張子付きのファイルパス(拡張子をxmlに置き換えて読み込む)
	 * @return FILE_TYPE_UNKNOW ... 不明
	 * @return FILE_TYPE_DALNONIX ... Himadoタイプ(その他のxml)
	 * @return FILE_TYPE_NOSUB ... NoSubタイプ(<information>タグが存在するxml)
	 * @return FILE_TYPE_SAYMOVE ... SayMoveタイプ(<view_counter id="334">タグが存在するxml)
	 * @return FILE_TYPE_MOMOIRO ... MOMOIROタイプ(<movie_id_momoiro>タグが存在するxml)
	 * @return FILE_TYPE_NICO ... Nicoタイプ(<movie_id_nicoを持つxml)
	 */
	public static int getXmlFileType(String fileName)
	{
		// Returns FILE_TYPE_UNKNOW only when the .xml file is missing. Once it exists the answer
		// starts as FILE_TYPE_DALNONIX and stays so if no marker appears or reading fails.
		int fileType = FILE_TYPE_UNKNOW;
		// The same rule as getMovieId applies: the name must contain a period, or substring throws
		// before any file is touched.
		fileName = fileName.substring(0, fileName.lastIndexOf("."));
		
		InputStream stream = null;
		InputStreamReader reader = null;
		
		//xmlファイル取得
		File targetFile = new File(fileName + ".xml");
		if(targetFile.exists())
		{
			//himadoタイプとして仮定
			fileType = FILE_TYPE_DALNONIX;
			
			//ファイルオープン
			try
			{
				stream = new FileInputStream(targetFile);
				reader = new InputStreamReader(stream, "UTF-8");
				
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				while(true)
				{
					//ファイル読み込み
					int len = reader.read(buf, 0, buf.length);
					if(len < 0)
					{
						break;
					}
					sb.append(buf, 0, len);
					// Markers are searched in all text read so far, so one split across two
					// 4096-char chunks is still found. The checks run in the order below, so a
					// file holding both <information> and <movie_id_nico> counts as
					// FILE_TYPE_NOSUB; reading stops at the first hit.
					String checkString = sb.toString();
					if(checkString.contains("<information>"))
					{
						//NoSubタイプ
						fileType = FILE_TYPE_NOSUB;
						break;
					}
					if(checkString.contains("<view_counter id"))
					{
						//SayMoveタイプ
						fileType = FILE_TYPE_SAYMOVE;
						break;
					}
					if(checkString.contains("<movie_id_momoiro>"))
					{
						//MOMOIROタイプ
						fileType = FILE_TYPE_MOMOIRO;
						break;
					}
					if(checkString.contains("<movie_id_nico>"))
					{
						//nicoタイプ
						fileType = FILE_TYPE_NICO;
						break;
					}
				}
			}
			catch(OutOfMemoryError e)
			{
				//メモリエラーが発生した場合は処理を終了する。
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				//ファイルクローズ
				if(stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if(reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return fileType;
	}
	
	/**
	 * HDPファイルのタイプを取得する
	 * OutOfMemoryErrorが発生した場合は処理を中断します。
	 * @param fileName 拡張子付きのファイルパス(拡張子をhdpに置き換えて読み込む)
	 * @return FILE_TYPE_UNKNOW ... 不明
	 * @return FILE_TYPE_DALNONIX ... xmlタイプ(<movie>から始まるXMLまたはJSON)
	 * @return FILE_TYPE_NOSUB_HDP ... NoSubタイプ(http://www.nosub.tv/wp-content/を含むxmlまたはJSON)
	 * @return FILE_TYPE_SAYMOVE_HDP ... SayMoveタイプ(http://static.fc2.com/saymove/js/を含むxmlまたはJSON)
	 * @return FILE_TYPE_MOMOIRO_HDP ... MOMOIROタイプ(http://momovideo.net/public/を含むJSON)
	 * @return FILE_TYPE_B9DM_HDP ... B9DMタイプ(http://up.b9dm.com/index.php/を含むHDP)
	 * @return FILE_TYPE_ANITUBE_HDP ... AnituBeタイプ(http://www.anitube.se/video/を含むHDP)
	 */
	public static int getHdpFileType(String fileName)
	{
		// Returns FILE_TYPE_UNKNOW when the .hdp file is missing, when no marker appears anywhere
		// in it, or when reading fails before a match.
		int fileType = FILE_TYPE_UNKNOW;
		// A name without an extension is taken whole.
		if (fileName.lastIndexOf(".") >= 0)
		{
			// Both movie.mp4 and movie.hdp therefore map to movie.hdp.
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
		}
		
		InputStream stream = null;
		InputStreamReader reader = null;
		
		//hdpファイル取得
		File targetFile = new File(fileName + ".hdp");
		if (targetFile.exists())
		{
			//ファイルオープン
			try
			{
				stream = new FileInputStream(targetFile);
				reader = new InputStreamReader(stream, "UTF-8");
				
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				while(true)
				{
					//ファイル読み込み
					int len = reader.read(buf, 0, buf.length);
					if(len < 0)
					{
						break;
					}
					sb.append(buf, 0, len);
					String checkString = sb.toString();
					// Tested against all text read so far, so checks listed earlier win when
					// several markers occur, and a file starting with "<movie>" after trimming is
					// DALNONIX whatever follows.
					if(checkString.trim().startsWith("<movie>"))
					{
						//xmlタイプ
						fileType = FILE_TYPE_DALNONIX;
						break;
					}
					if(checkString.contains("http://www.nosub.tv/wp-content/"))
					{
						//NoSubタイプ
						fileType = FILE_TYPE_NOSUB_HDP;
						break;
					}
					if(checkString.contains("http://static.fc2.com/saymove/js/"))
					{
						//SayMoveタイプ
						fileType = FILE_TYPE_SAYMOVE_HDP;
						break;
					}
					if(checkString.contains("http://momovideo.net/public/"))
					{
						//MOMOIROタイプ
						fileType = FILE_TYPE_MOMOIRO_HDP;
						break;
					}
					if(checkString.contains("http://up.b9dm.com/index.php/"))
					{
						//B9DMタイプ
						fileType = FILE_TYPE_B9DM_HDP;
						break;
					}
					if (checkString.contains("http://www.anitube.se/video/"))
					{
						//AnituBeタイプ
						fileType = FILE_TYPE_ANITUBE_HDP;
						break;
					}
					if (checkString.contains("<kissanime_movie_id>"))
					{
						//kissanimeタイプ
						fileType = FILE_TYPE_KISSANIME_HDP;
						break;
					}
					if (checkString.contains("\"url_encoded_fmt_stream_map\""))
					{
						//youtubeタイプ
						fileType = FILE_TYPE_YOUTUBE_HDP;
						break;
					}
					if (checkString.contains("http://static.fc2.com/video/js_smartphone_new/"))
					{
						//FC2タイプ
						fileType = FILE_TYPE_FC2_HDP;
						break;
					}
					if (checkString.contains("nicovideo_thumb_response")
						|| checkString.contains("base href=\"http://www.nicovideo.jp/\""))
					{
						//nicoタイプ
						fileType = FILE_TYPE_NICO_HDP;
						break;
					}
					// Unlike the <movie> test, this one is not trimmed, so leading whitespace
					// prevents FILE_TYPE_LOCAL_FILE. It is also checked last, after every content
					// marker.
					if (checkString.startsWith("local_file="))
					{
						//ローカルファイルタイプ
						fileType = FILE_TYPE_LOCAL_FILE;
						break;
					}
				}
			}
			catch(OutOfMemoryError e)
			{
				//メモリエラーが発生した場合は処理を終了する。
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				//ファイルクローズ
				if(stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if(reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return fileType;
	}
	
	/**
	 * テキストファイルを読み込む
	 * @param fileName ファイル名
	 * @return ファイル内容
	 * @throws IOException 読み込みエラー
	 */
	public static String readFile(String fileName) throws IOException, FileNotFoundException
	{
		// Reads the whole file with the platform default charset in 1024-char chunks. A missing
		// file throws FileNotFoundException from the FileReader constructor. An OutOfMemoryError
		// is rethrown as an IOException carrying its message, so callers handle one exception
		// type. The reader is closed in every case once it has been opened.
		FileReader reader = null;
		StringBuilder sb = new StringBuilder();
		try
		{
			try
			{
				File fileObj = new File(fileName);
				reader = new FileReader(fileObj);
				char[] buf = new char[1024];
				while(true)
				{
					int len = reader.read(buf, 0, buf.length);
					if(len == -1)
					{
						break;
					}
					sb.append(buf, 0, len);
				}
			}
			catch(OutOfMemoryError e)
			{
				//メモリ不足は入出力エラーとして通知する
				throw new IOException(e.getMessage());
			}
		}
		finally
		{
			if(reader != null)
			{
				reader.close();
			}
		}
		return sb.toString();
	}

	/**
	 * テキストファイルを書き込む
	 * @param fileName ファイル名
	 * @param data ファイル内容
	 * @throws IOException 書き込みエラー
	 */
	public static void writeFile(String fileName, String data) throws IOException
	{
		// FileWriter creates the file or truncates an existing one and writes with the platform
		// default charset. The writer is closed even when write fails, and closing it flushes the
		// data.
		FileWriter writer = null;
		try
		{
			File fileObj = new File(fileName);
			writer = new FileWriter(fileObj);
			writer.write(data);
		}
		finally
		{
			if(writer != null)
			{
				writer.close();
			}
		}
	}
	
	//ソートクラス
	static class FileSortNameAsc implements Comparator<File>
	{
		/**
		 * Directories always precede files. Within the same kind, names compare after lower-casing
		 * with the default locale, so Readme and readme tie and a.txt sorts before B.txt.
		 */
		public int compare(File file1, File file2)
		{
			//ファイルフォルダ区別→ファイル名
			if ((file1.isDirectory() && file2.isDirectory()) || (!file1.isDirectory() && !file2.isDirectory()))
			{
				return file1.getName().toLowerCase(Locale.getDefault()).compareTo(file2.getName().toLowerCase(Locale.getDefault()));
			}
			else if(file1.isDirectory())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	static class FileSortNameDesc implements Comparator<File>
	{
		public int compare(File file1, File file2)
		{
			//ファイルフォルダ区別→ファイル名
			if ((file1.isDirectory() && file2.isDirectory()) || (!file1.isDirectory() && !file2.isDirectory()))
			{
				// Only the name order is negated; directories still come before files, as the
				// later branches show.
				return -file1.getName().toLowerCase(Locale.getDefault()).compareTo(file2.getName().toLowerCase(Locale.getDefault()));
			}
			else if(file1.isDirectory())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	static class FileSortDateAsc implements Comparator<File>
	{
		public int compare(File file1, File file2)
		{
			//ファイルフォルダ区別→ファイル日時
			if ((file1.isDirectory() && file2.isDirectory()) || (!file1.isDirectory() && !file2.isDirectory()))
			{
				// The newer file (larger lastModified) sorts first; equal times compare equal.
				if (file1.lastModified() == file2.lastModified())
				{
					return 0;
				}
				else if (file1.lastModified() > file2.lastModified())
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
			else if(file1.isDirectory())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	static class FileSortDateDesc implements Comparator<File>
	{
		public int compare(File file1, File file2)
		{
			//ファイルフォルダ区別→ファイル日時
			if ((file1.isDirectory() && file2.isDirectory()) || (!file1.isDirectory() && !file2.isDirectory()))
			{
				// Here the older file sorts first, the reverse of FileSortDateAsc, and directories
				// still lead.
				if (file1.lastModified() == file2.lastModified())
				{
					return 0;
				}
				else if (file1.lastModified() < file2.lastModified())
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
			else if(file1.isDirectory())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	static class FileSortSizeAsc implements Comparator<File>
	{
		public int compare(File file1, File file2)
		{
			//ファイルフォルダ区別→ファイルサイズ
			if ((file1.isDirectory() && file2.isDirectory()) || (!file1.isDirectory() && !file2.isDirectory()))
			{
				FileInputStream in1 = null;
				FileInputStream in2 = null;
				try
				{
					in1 = new FileInputStream(file1);
					in2 = new FileInputStream(file2);
					// Size is taken as the available() count of a freshly opened FileInputStream,
					// an int, and the larger count sorts first. If either file cannot be opened,
					// the pair compares equal.
					int size1 = in1.available();
					int size2 = in2.available();
					
					if (size1 == size2)
					{
						return 0;
					}
					else if (size1 > size2)
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
				catch(IOException e)
				{
					// Opening a directory fails, so two directories compare through this branch
					// and compare equal.
					e.printStackTrace();
					return 0;
				}
				finally
				{
					if(in1 != null)
					{
						try
						{
							in1.close();
						}
						catch(IOException e)
						{
							
						}
					}
					if(in2 != null)
					{
						try
						{
							in2.close();
						}
						catch(IOException e)
						{
							
						}
					}
				}
			}
			else if(file1.isDirectory())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	static class FileSortSizeDesc implements Comparator<File>
	{
		public int compare(File file1, File file2)
		{
			//ファイルフォルダ区別→ファイルサイズ
			if ((file1.isDirectory() && file2.isDirectory()) || (!file1.isDirectory() && !file2.isDirectory()))
			{
				FileInputStream in1 = null;
				FileInputStream in2 = null;
				try
				{
					in1 = new FileInputStream(file1);
					in2 = new FileInputStream(file2);
					int size1 = in1.available();
					int size2 = in2.available();
					
					// The smaller count sorts first here, the reverse of FileSortSizeAsc.
					if (size1 == size2)
					{
						return 0;
					}
					else if (size1 < size2)
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// Directory pairs and unreadable files compare equal here.
					return 0;
				}
				finally
				{
					if(in1 != null)
					{
						try
						{
							in1.close();
						}
						catch(IOException e)
						{
							
						}
					}
					if(in2 != null)
					{
						try
						{
							in2.close();
						}
						catch(IOException e)
						{
							
						}
					}
				}
			}
			else if(file1.isDirectory())
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}
	
	/**
	 * 指定パスのファイルを指定されたルールに従いソート
	 * @param path ソートパス
	 * @return フォルダ内全ファイルソートリスト
	 */
	public static File[] fileSort(String path)
	{
		// Defaults to name order, with directories first.
		return fileSort(path, FILE_SORT_NAME_ASC);
	}
	
	/**
	 * 指定パスのファイルを指定されたルールに従いソート
	 * @param path ソートパス
	 * @param kind ソート種類
	 * @return フォルダ内全ファイルソートリスト
	 */
	public static File[] fileSort(String path, int kind)
	{
		//全ファイルリスト作成
		File target = new File(path);
		// listFiles yields null when path is not a readable directory, and that null is returned
		// to the caller. An empty directory gives an empty array.
		File[] list = target.listFiles();
		if(list == null)
		{
			return null;
		}
		//ファイルリストをソート
		switch (kind)
		{
			//ファイル名昇順
			case FILE_SORT_NAME_ASC:
				{
					Arrays.sort(list, new FileSortNameAsc());
				}
				break;
			//ファイル名降順
			case FILE_SORT_NAME_DESC:
				{
					Arrays.sort(list, new FileSortNameDesc());
				}
				break;
			//ファイル更新日時昇順
			case FILE_SORT_DATE_ASC:
				{
					Arrays.sort(list, new FileSortDateAsc());
				}
				break;
			//ファイル更新日時降順
			case FILE_SORT_DATE_DESC:
				{
					Arrays.sort(list, new FileSortDateDesc());
				}
				break;
			//ファイルサイズ昇順
			case FILE_SORT_SIZE_ASC:
				{
					Arrays.sort(list, new FileSortSizeAsc());
				}
				break;
			//ファイルサイズ降順
			case FILE_SORT_SIZE_DESC:
				{
					Arrays.sort(list, new FileSortSizeDesc());
				}
				break;
			// An unknown kind returns the listFiles order unsorted.
			default:
				break;
		}
		return list;
	}
	
	/**
	 * ファイル名の拡張子を取得する
	 * @param name ファイル名(フルパス)
	 * @return 拡張子(拡張子が取得できなければnull、ピリオドは含まれない)
	 */
	public static String getFileExt(String name)
	{
		// Uses the last period anywhere in the string. So /d/a.tar.gz gives gz, and a name ending
		// in a period gives an empty string. A period in a directory name counts too, as in
		// /my.dir/file giving dir/file.
		int ch = name.lastIndexOf('.');
		return (ch >= 0) ? name.substring(ch + 1) : null;
	}

	/**
	 * アプリの作業ディレクトリを返す (外部ストレージ優先)
	 * @param context アプリケーションコンテキスト
	 * @return 作業ディレクトリのフルパス
	 */
	public static String getWorkDir(Context context)
	{
		// Prefers the external storage root when it is a writable directory. Otherwise, from
		// KitKat on, it takes the first writable entry of getExternalFilesDirs, and if none
		// qualifies it still returns the root path. Below KitKat it returns /.
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		File dirFile = new File(dir);
		if(!dirFile.isDirectory() || !dirFile.canWrite())
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// getExternalFilesDirs exists only from API level 19, which is why this call sits
				// behind the version check.
				File[] fileList = context.getExternalFilesDirs(null);
				if(fileList != null)
				{
					for(File file: fileList)
					{
						//利用できないストレージはnullになる
						if(file != null && file.isDirectory() && file.canWrite())
						{
							dir = file.getAbsolutePath();
							break;
						}
					}
				}
			}
			else
			{
				dir = "/";
			}
		}
		return dir;
	}
}
