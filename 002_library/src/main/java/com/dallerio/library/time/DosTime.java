package com.dallerio.library.time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Packs local time in the DOS layout: year-1980 in bits 25-31, month 21-24, day 16-20, hour 11-15,
 * minute 5-10, seconds/2 in 0-4.
 */
public class DosTime {
	public static long convertMillisToDos(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		int year = cal.get(Calendar.YEAR);
		// The packed year counts from 1980, so earlier times cannot be encoded and map to 0.
		if (year < 1980) {
			return 0;
		}

		// Seconds are stored halved, so odd seconds round down: 07 seconds packs as 3.
		return ((year - 1980) << 25 | (cal.get(Calendar.MONTH) + 1) << 21
				| cal.get(Calendar.DATE) << 16 | cal.get(Calendar.HOUR_OF_DAY) << 11
				| cal.get(Calendar.MINUTE) << 5 | cal.get(Calendar.SECOND) >> 1);
	}

	public static long convertDosToMillis(long time) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, (int) ((time >> 25) & 0x7f) + 1980);
		// Calendar months start at 0, so the packed 1..12 is shifted down here and shifted up when
		// packing.
		cal.set(Calendar.MONTH, (int) ((time >> 21) & 0x0f) - 1);
		cal.set(Calendar.DATE, (int) (time >> 16) & 0x1f);
		cal.set(Calendar.HOUR_OF_DAY, (int) (time >> 11) & 0x1f);
		cal.set(Calendar.MINUTE, (int) (time >> 5) & 0x3f);
		// Shifting left doubles the 5-bit seconds field and 0x3e keeps bits 1-5, so a stored 3
		// gives 6 seconds.
		cal.set(Calendar.SECOND, (int) (time << 1) & 0x3e);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis();
	}

	/**
	 * Gets the creation date of a file from the output of the Windows dir
	 * command.
	 * 
	 * @param filePath
	 *            The fully qualified path to the file.
	 * @return The first 17 characters of the dir line for the file, or an
	 *         empty string on failure.
	 */
	public static String getCreationDate(String filePath) {
		String creationDate = "";

		Process process = null;
		try {
			// a quote in the path would end the quoted argument on the command line
			if (filePath != null && filePath.indexOf('"') >= 0) {
				return "";
			}

			// The /tc switch makes dir show creation time instead of last write time.
			process = Runtime.getRuntime().exec(
					"cmd /c dir /tc \"" + filePath + "\"");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			String line;
			int number = 1;
			// Only the sixth output line, counting from 1, is kept; shorter output leaves the
			// result empty.
			while ((line = reader.readLine()) != null) {
				if (number == 6) {
					creationDate = line;
					break;
				}

				++number;
			}

			try {
				// A line shorter than 17 characters, or no sixth line, gives "".
				creationDate = creationDate.substring(0, 17);
			} catch (StringIndexOutOfBoundsException e) {
				return "";
			}

		} catch (IOException e) {
			return "";
		} catch (Throwable e) {
			return "";
		} finally {
			if (process != null) {
				try {
					process.getOutputStream().close();
					process.getInputStream().close();
					process.getErrorStream().close();
				} catch (IOException e) {
				}
				process.destroy();
			}
		}

		return creationDate;
	}
}
