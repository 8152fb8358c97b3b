/*
 * Picks one element of a set at random by copying the set to a list, shuffling it with the
 * class-wide Random, and returning its head.
 */
package pt.unl.di.novasys.babel.nimbus.rc.entropypush.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

public class Utils {
	
	static Random rand = new Random();

	public static <E> E getRandomSetElement(Set<E> set) {
		// Empty input returns null, so the get(0) below never runs on an empty list.
		if(set.isEmpty())
			return null;
		ArrayList<E> list = new ArrayList<>(set.size());
		list.addAll(set);
		Collections.shuffle(list, rand);
		return list.get(0);
	}
}
