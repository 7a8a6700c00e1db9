/*
 * Turns a UTF-8 stream of timed script lines into LrcRow objects sorted by time. getLrcRows reads
 * line by line, strips a leading byte-order mark and trims each line, and parseLine splits it into
 * one row per leading time tag. Sorting at the end means rows from lines in any order still come
 * out in time order.
 */
package cn.alvato.carbox.ui.car.scan.view;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads LRC-style lines from UTF-8 text: "[mm:ss.xx]text". A line may carry several time tags;
 * lines without one are skipped. The rows come back sorted by time.
 */
public class DefaultLrcBuilder implements ILrcBuilder {
	/**
	 * Minutes and seconds take one or two digits, with an optional fraction of one to three digits
	 * after "." or ":".
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	@Override
	public List<LrcRow> getLrcRows(InputStream in) throws IOException {
		List<LrcRow> rows = new ArrayList<LrcRow>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
					line = line.substring(1);
				}
				// The reader is closed in finally, so the caller's stream is closed even when
				// reading fails.
				rows.addAll(parseLine(line.trim()));
			}
		} finally {
			reader.close();
		}
		Collections.sort(rows);
		return rows;
	}

	private List<LrcRow> parseLine(String line) {
		List<LrcRow> rows = new ArrayList<LrcRow>();
		Matcher m = TIME_TAG.matcher(line);
		List<String> strTimes = new ArrayList<String>();
		List<Long> times = new ArrayList<Long>();
		int end = 0;
		// Only tags packed together at the very start count. The first tag must start at index 0
		// and each next tag must start where the last ended, so "text [00:01]" gives no rows.
		// Example: "[01:02.5][00:10]hi" gives 60000+2000+500 = 62500 ms and 10000 ms, both with
		// the content "hi".
		while (m.find() && m.start() == end) {
			long ms = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000;
			String frac = m.group(3);
			if (frac != null) {
				// ".5" is half a second, ".05" 50 ms, ".005" 5 ms
				ms += Long.parseLong(frac) * (frac.length() == 1 ? 100 : frac.length() == 2 ? 10 : 1);
			}
			// This stores the tag without its brackets, for example "01:02.5".
			strTimes.add(line.substring(m.start() + 1, m.end() - 1));
			times.add(ms);
			end = m.end();
		}
		// Text after the last tag, possibly empty, is shared by every time taken from this line.
		String content = line.substring(end).trim();
		for (int i = 0; i < times.size(); i++) {
			rows.add(new LrcRow(strTimes.get(i), times.get(i), content));
		}
		return rows;
	}
}
