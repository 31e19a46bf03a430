/*
 * Static helpers for text file reading and writing, existence and free-space checks, listing
 * external storage cards, size formatting and moving files or whole folders. The class keeps no
 * state: getSDCards builds each card from getAvailableSpace and getBytesDescription, and move
 * relies on remove and calls itself for each folder entry. Most failures are caught or logged and
 * show up only in the return value, as null, false or a missing result; createNewFile is the one
 * method declared to throw IOException.
 */
package com.bridera.utility;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.bridera.download.SDCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileUtility {
	/**
	 * 读取文件内容
	 * @param file 完整文件名
	 * @return 文本内容
	 */
	public static String readfile(String file)
	{
		Log.i(FileUtility.class.getSimpleName(), "Read file: " + file);
		String text = null;
		try {
			File fileReturn = new File(file);
			if(!fileReturn.exists())
			{
				// A missing file gives an empty string, while a read error gives null, so callers
				// can tell the two apart.
				return "";
			}
			InputStream inputStream;
			inputStream = new FileInputStream(fileReturn);
			byte[] buffer = new byte[1024];
			int count = 0;  
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        
	        while ((count = inputStream.read(buffer)) > 0) {  
	            bytes.write(buffer, 0, count);  
	        }  
	        inputStream.close();
	        // The whole file is decoded at once, with the platform default charset, so a character
	        // that crosses two reads stays whole.
	        text = bytes.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
		
	}	
	/**
	 * 保存文件
	 * @param file 文件名
	 * @param text 文本内容
	 */
	public static void writefile(String file, String text)
	{
		Log.i(FileUtility.class.getSimpleName(), "Write file: " + file);
		File fileReturn;
		try {
			fileReturn = new File(file);
			// The parent folder is not created here, so a missing parent makes this throw; the
			// exception is caught below and nothing is written. The text is encoded with the
			// platform default charset, matching readfile.
			fileReturn.createNewFile();
			
			if(!fileReturn.exists())
			{
				return;
			}
			OutputStream outputStream;
			outputStream = new FileOutputStream(fileReturn);
			outputStream.write(text.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 检查文件
	 * @param path 完整文件名
	 * @param length 文件大小
	 * @return 是否已存在
	 */
	public static boolean isExists(String path, long length) {
		boolean exists = false;
		File file = new File(path);
		
		if (file.exists())
		{
			// A length of 0 means any size is accepted, so only existence is checked.
			if (0 != length) {
				if (file.length() == length) {
					exists = true;
				}
			} else {
				exists = true;
			}
		}
		return exists;
	}
	/**
	 * 检查指定文件夹可用空间
	 * @param path 文件夹名
	 * @return 可用空间
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableSpace(String path) {
		StatFs statFs = new StatFs(path);
		// The product is taken in long to avoid int overflow. For example, 2,000,000 blocks of
		// 4096 bytes is 8,192,000,000, which exceeds the int range.
		return (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
	}
	/**
	 * 检查SDCARD是否可写
	 * @return 是否可写
	 */
	public static boolean isExternalMediaAvailable()
	{
		boolean readable, writable, available = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// Only a fully mounted medium counts; read-only media log as readable but still return
			// false.
			readable = writable = available = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			readable = true;
			writable = false;
		}
		else
		{
			readable = writable = false;
		}
		Log.d(FileUtility.class.getSimpleName(), "External Media: readable = " + readable + " writable = " + writable);
		return available;
	}
	
	public static boolean createNewFile(File file) throws IOException
	{
		boolean res = true;
		if (!file.exists())
		{
			Log.d(FileUtility.class.getSimpleName(), "Create file: " + file.getPath());
			File parentDir = file.getParentFile();
			// Parent folders are made first because File.createNewFile fails without them; an
			// existing file returns true untouched.
			if (null != parentDir && !parentDir.isDirectory())
			{
				parentDir.mkdirs();
			}
			res = file.createNewFile();
		}
		return res;
	}
	
	/**
	 * 删除文件
	 * @param path 要删除的文件名或者文件夹名
	 * @return 是否删除成功
	 */
	public static boolean remove(String path)
	{
		boolean result = false;
		File file = new File(path);
		if (file.exists())
		{
			if (file.delete())
			{
				result = true;
			}
			else
			{
				Log.w(FileUtility.class.getSimpleName(), "Failed to remove " + path);
			}
		}
		return result;
	}
	/**
	 * 获取已连接的SDCARD
	 * @return 已连接的SDCARD
	 */
	public static List<SDCard> getSDCards() {
		List<SDCard> sdCards = new ArrayList<SDCard>();
		
		File cardDir = Environment.getExternalStorageDirectory();
		if (cardDir.exists()) {
			SDCard sdCard = new SDCard("SD1", cardDir.getPath(),
								getBytesDescription(getAvailableSpace(cardDir.getPath())));
			sdCards.add(sdCard);
		}
		
		// The second card is found by appending "2" to the first card's path, for example
		// /mnt/sdcard gives /mnt/sdcard2.
		File cardDir2 = new File(cardDir.getPath() + "2");
		if (cardDir2.exists()) {
			sdCards.add(new SDCard("SD2", cardDir2.getPath(),
							 getBytesDescription(getAvailableSpace(cardDir2.getPath()))));
		}
		
		return sdCards;
	}
	/**
	 * 获取文件大小描述
	 * @param length 文件大小
	 * @return 描述字符串
	 */
	public static String getBytesDescription(long length)
	{
		String description;
		// Each unit is a power of 1024 and integer division truncates, so 1,572,864 bytes gives
		// 1572864 / 1048576 = 1, shown as "1MB".
		if (length >= 0x10000000000L)
		{
			description = String.valueOf(length / 0x10000000000L) + "TB";
		}
		else if (length >= 0x40000000)
		{
			description = String.valueOf(length / 0x40000000) + "GB";
		}
		else if (length >= 0x100000)
		{
			description = String.valueOf(length / 0x100000) + "MB";
		}
		else if (length >= 0x400)
		{
			description = String.valueOf(length / 0x400) + "KB";
		}
		else
		{
			description = String.valueOf(length) + "B";
		}
		return description;
	}
	/**
	 * 从路径中获取文件名
	 * @param path 路径
	 * @return 文件名
	 */
	public static String getFileName(String path)
	{
		String fileName = null;
		// Null or empty input gives null; a path ending in a separator gives an empty name.
		if (path != null && path.length() > 0)
		{
			int lastSeparatorIndex = path.lastIndexOf(File.separatorChar);
			if (lastSeparatorIndex >= 0)
			{
				fileName = path.substring(lastSeparatorIndex + 1);
			}
			else
			{
				fileName = path;
			}
		}
		return fileName;
	}
	/**
	 * 移动路径
	 * @param src 源路径
	 * @param dest 移动到路径(目标路径后不带斜线)
	 * @param isCover 是否覆盖
	 * @return 是否移动成功
	 */
	public static boolean move(String src, String dest, boolean isCover)
	{
		boolean result = false;
		File srcfile = new File(src);
		if (srcfile.exists())
		{
			File destFolder = new File(dest);
			if (!destFolder.exists())
			{
				destFolder.mkdirs();
			}
			if (srcfile.isFile())
			{
				// The file keeps its name and lands inside dest, so dest names a folder, not the
				// new file.
				String destFile = dest + File.separator + srcfile.getName();
				if (isCover)
				{
					// Without this, renameTo onto an existing file may fail and the source stays
					// in place.
					remove(destFile);
				}
				if (srcfile.renameTo(new File(destFile)))
				{
					result = true;
				}
				else
				{
					Log.w(FileUtility.class.getSimpleName(), "Failed to move" + srcfile.getAbsolutePath() + " -> " + destFile);
				}
			}
			else if (srcfile.isDirectory())
			{
				File[] files = srcfile.listFiles();
				for (File file : files)
				{
					if (file.isFile())
					{
						// Files go straight into dest, while subfolders recurse into a same-named
						// folder under dest, rebuilding the tree.
						move(file.getAbsolutePath(), destFolder.getAbsolutePath(), isCover);
					}
					else if (file.isDirectory())
					{
						move(file.getAbsolutePath(), destFolder.getAbsolutePath() + File.separator + file.getName(), isCover);
					}
				}
				// The source folder is deleted only if it ended up empty, so any child that failed
				// to move makes the whole result false.
				result = remove(src);
				Log.v(FileUtility.class.getSimpleName(), "Moved " + srcfile.getAbsolutePath() + " -> " + dest);
			}
			else
			{
				Log.w(FileUtility.class.getSimpleName(), "Invalid path: " + src);
			}
		}
		else
		{
			Log.w(FileUtility.class.getSimpleName(), "File not exists: " + src);
		}
		return result;
	}
}
