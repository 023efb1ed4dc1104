package dk.melnovex.security.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts how often each key occurs in a sample and ranks the keys by their count.
 */
public class TopX {
	public interface IObjectParser {
		/** The key a sample is counted under; null leaves the sample out. */
		Object getKey(Object sample);
	}

	private final IObjectParser parser;
	private final int x;
	private final boolean descending;
	private final List<Map.Entry<Object, Integer>> ranking = new ArrayList<Map.Entry<Object, Integer>>();

	/**
	 * @param x how many keys are kept
	 * @param descending true ranks the most frequent key first, false the least frequent
	 */
	public TopX(IObjectParser parser, int x, boolean descending) {
		this.parser = parser;
		this.x = x;
		this.descending = descending;
	}

	public void analyzeSample(Object[] samples) {
		Map<Object, Integer> counts = new HashMap<Object, Integer>();
		for (Object sample : samples) {
			Object key = parser.getKey(sample);
			if (key != null) {
				Integer n = counts.get(key);
				counts.put(key, n == null ? 1 : n + 1);
			}
		}
		ranking.clear();
		ranking.addAll(counts.entrySet());
		Collections.sort(ranking, new Comparator<Map.Entry<Object, Integer>>() {
			public int compare(Map.Entry<Object, Integer> a, Map.Entry<Object, Integer> b) {
				return descending ? b.getValue() - a.getValue() : a.getValue() - b.getValue();
			}
		});
		while (ranking.size() > x)
			ranking.remove(ranking.size() - 1);
	}

	/**
	 * The first n keys by rank; the places past the ranked keys are null.
	 */
	public Object[] getTop(int n) {
		Object[] top = new Object[n];
		for (int i = 0; i < n && i < ranking.size(); i++)
			top[i] = ranking.get(i).getKey();
		return top;
	}

	/**
	 * How often the key of rank index occurred; 0 past the ranked keys.
	 */
	public int getOccurencies(int index) {
		return index < ranking.size() ? ranking.get(index).getValue() : 0;
	}
}
