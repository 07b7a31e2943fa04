package netbank.firm.util;

/**
 * Creates objects from class names given in the settings.
 */
public class ReflectUtil {

	/**
	 * The class needs an accessible no-argument constructor. An exception from the constructor
	 * arrives wrapped in InvocationTargetException.
	 */
	public static Object getInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
