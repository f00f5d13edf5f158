/*
 * Maps Priority values to small integers and back: DEFAULT is 0, VERY_LOW 1 and HIGHEST 2.
 */
package app.priority;

import android.util.SparseArray;

import java.util.EnumMap;

import com.google.android.datatransport.Priority;

public final class PriorityMapping {
	private static SparseArray<Priority> valueToPriority = new SparseArray<>();
	private static EnumMap<Priority, Integer> priorityToValue = new EnumMap<>(Priority.class);

	static {
		priorityToValue.put(Priority.DEFAULT, 0);
		priorityToValue.put(Priority.VERY_LOW, 1);
		priorityToValue.put(Priority.HIGHEST, 2);

		// The reverse table is built from the forward one, so the two stay consistent.
		for (Priority priority : priorityToValue.keySet()) {
			valueToPriority.append(priorityToValue.get(priority), priority);
		}
	}

	public static int toValue(Priority priority) {
		final Integer value = priorityToValue.get(priority);
		// A Priority missing from the table, or null, ends here.
		if (value == null) {
			throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
		}
		return value;
	}

	public static Priority fromValue(int value) {
		final Priority priority = valueToPriority.get(value);
		// For example, fromValue(2) gives HIGHEST, while 3 or -1 throws.
		if (priority == null) {
			throw new IllegalArgumentException("Unknown Priority for value " + value);
		}
		return priority;
	}
}
