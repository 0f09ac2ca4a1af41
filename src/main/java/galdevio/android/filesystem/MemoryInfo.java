/*
 * Reads kernel memory figures once, when constructed, keeping MemTotal as total and MemFree plus
 * Cached as available, both in bytes. Used memory is their difference, given raw, as formatted
 * text or as a whole-number percentage of total.
 */
package galdevio.android.filesystem;

import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public final class MemoryInfo {

	private long totalMemory = 0;
	private long availableMemory = 0;
	
	public MemoryInfo() {
		readMemInfo();
	}
	
	/**
	 * Reads /proc/meminfo (the file the system property optimizer.meminfo names, when set) once,
	 * from the constructor. If reading fails, the totals stay 0.
	 */
	private void readMemInfo() {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(System.getProperty("optimizer.meminfo", "/proc/meminfo"))));
			long freeMemory = 0L;
			long cachedMemory = 0L;
			while(true) {
				String line = reader.readLine();
				if(line == null) {
					break;
				}
				// Example: "Cached:           104972 kB" splits to "Cached" and "104972 kB"; the
				// number before the unit, 104972, becomes 104972 * 1024 = 107491328 bytes, the
				// 1024L keeping the product in long range.
				String[] dataItems = line.split(":\\s+");//Cached:           104972 kB
				String value = dataItems[1];
				value = value.split("\\s+")[0];
				int valueInt = Integer.valueOf(value);
				long valueBytes = valueInt * 1024L;//Bytes

				if("MemTotal".equalsIgnoreCase(dataItems[0])) {
					totalMemory = valueBytes;
				} else if("MemFree".equalsIgnoreCase(dataItems[0])) {
					freeMemory = valueBytes;
				} else if("Cached".equalsIgnoreCase(dataItems[0])) {
					cachedMemory = valueBytes;
				}
				// Reading stops once all three values are nonzero, so later lines are skipped;
				// while any of them is still 0 the loop goes on to the end of the file.
				if(totalMemory == 0 || freeMemory == 0 || cachedMemory == 0) {
					continue;
				}
				break;
			}
			reader.close();
			// Set only when reading finished without an exception; otherwise availableMemory stays
			// 0.
			availableMemory = freeMemory + cachedMemory;
		} catch (FileNotFoundException e1) {
		} catch (IOException e1) {
		}
	}
	
	public final long getTotalMemory() {
		return totalMemory;
	}
	
	public final long getAvailableMemory() {
		return availableMemory;
	}
	
	public final String getAvailableMemoryText(Context context) {
		return Formatter.formatFileSize(context, availableMemory);
	} 
	
	public final long getUsedMemory() {
		return totalMemory - availableMemory;
	}
	
	public final String getUsedMemoryText(Context context) {
		return Formatter.formatFileSize(context, totalMemory - availableMemory);
	}
	
	public final String getUsedPercentText() {
		// Integer division truncates: a total of 2000 MB with 500 MB available gives 1500 * 100 /
		// 2000 = 75.
		long usedPercent = getUsedMemory() * 100L / totalMemory;
		return usedPercent + "%";
	}
	
	public final int getUsedPercent() {
		long usedPercent = getUsedMemory() * 100L / totalMemory;
		return (int)usedPercent;
	}
}
