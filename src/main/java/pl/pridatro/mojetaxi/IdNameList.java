/*
 * Keeps three parallel lists that add extends together, so index i in ids, names and values
 * describes one entry.
 */
package pl.pridatro.mojetaxi;

import java.util.ArrayList;
import java.util.List;

public class IdNameList {

	List<Integer> ids = new ArrayList<Integer>();
	List<String> names = new ArrayList<String>();
	List<String> values = new ArrayList<String>();

	public int size() {
		return (names.size());
	}

	public Integer getId(int index) {
		return (ids.get(index));
	}

	public void add(Integer id, String name, String value) {
		ids.add(id);
		names.add(name);
		values.add(value);
	}

	public String getName(int index) {
		return (names.get(index));
	}

	public String getValue(int index) {
		return (values.get(index));
	}

	/**
	 * Linear search that returns the index of the first entry with targetId, or -1; the stored
	 * Integer is unboxed for the comparison.
	 */
	public int indexOfId(int targetId) {
		int foundAt = -1;
		for (int i = 0; i < names.size(); i++) {
			if (getId(i) == targetId) {
				foundAt = i;
				break;
			}
		}
		return foundAt;
	}

}
