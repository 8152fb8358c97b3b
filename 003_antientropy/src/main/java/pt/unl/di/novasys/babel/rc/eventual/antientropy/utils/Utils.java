/*
 * Returns a random element of any set by copying it to a list and shuffling it with one shared
 * Random.
 */
package pt.unl.di.novasys.babel.rc.eventual.antientropy.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

public class Utils {
	
	static Random rand = new Random();

	public static<E> E getRandomSetElement(Set<E> set) {
		// An empty set gives null rather than an exception.
		if (set.isEmpty())
			return null;
		ArrayList<E> list = new ArrayList<>(set.size());
		list.addAll(set);
		Collections.shuffle(list, rand);
		return list.get(0);
	}

}
