/*
 * Lists the declared fields of a class and of each superclass up to, but not including, Object.
 * The class's own fields come first, then each superclass's fields going upward. Results are
 * cached by class name in a static map shared by every instance.
 */
package fi.evdeno.kauklahti;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FieldResolver {

	/**
	 * Keyed by class name alone, so classes with the same name loaded by different class loaders
	 * share one entry.
	 */
	private static HashMap<String, List<Field>> cache = new HashMap<String, List<Field>>();
	
	@SuppressWarnings("unchecked")
	List<Field> resolveFields(Class aClass) {
		String cacheKey = createCacheKey(aClass);
		List<Field> fields = cache.get(cacheKey);
		if ( fields == null ) {
			// The cached list itself is returned, so any change a caller makes to it shows up in
			// later calls for that class.
			fields = resolveClassHierarchyFields(aClass, Object.class);
			cache.put(cacheKey, fields);
		}
		return fields;
	}
	
	private String createCacheKey(Class aClass) {
		return aClass.getName();
	}
	
	private List<Field> resolveClassHierarchyFields(Class aClass, Class superClassToIgnore) {
		List<Field> result = resolveClassFields(aClass);
		Class superClass = aClass.getSuperclass();
		
		// Add super class fields too
		while ( !superClass.equals(superClassToIgnore) ) {
			result.addAll(resolveClassFields(superClass));
			superClass = superClass.getSuperclass();
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<Field> resolveClassFields(Class aClass) {
		// getDeclaredFields includes private and static fields, in no guaranteed order.
		Field[] fields = aClass.getDeclaredFields();
		List<Field> result = new ArrayList<Field>(fields.length);
		Collections.addAll(result, fields);
		return result;
	}

}
