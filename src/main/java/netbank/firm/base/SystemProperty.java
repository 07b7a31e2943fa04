package netbank.firm.base;

import java.io.InputStream;
import java.util.Properties;

import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.util.Constant;

import org.apache.commons.lang.StringUtils;

/**
 * The SDK settings: dcfirmsdk.properties from the classpath, read once. A JVM system property of
 * the same key wins over the file.
 */
public class SystemProperty {
	/**
	 * Eager singleton, so the file is read when the class loads. A read failure there surfaces as
	 * ExceptionInInitializerError.
	 */
	private static final SystemProperty INSTANCE = new SystemProperty();

	private final Properties properties = new Properties();

	private SystemProperty() {
		try (InputStream in = SystemProperty.class.getClassLoader().getResourceAsStream(Constant.PROPERTIES_FILE)) {
			// A missing file is not an error; every key then falls back to JVM properties or to
			// the default.
			if (in != null) {
				properties.load(in);
			}
		} catch (Exception e) {
			throw new IllegalStateException("读取配置文件失败：" + Constant.PROPERTIES_FILE, e);
		}
	}

	public static SystemProperty getInstance() {
		return INSTANCE;
	}

	public String getProperty(String key, String defaultValue) {
		// Lookup order is the JVM system property, then the file, then defaultValue.
		return System.getProperty(key, properties.getProperty(key, defaultValue));
	}

	/**
	 * A required key that is missing or blank throws C004.
	 */
	public String getProperty(String key, boolean required) throws DcfirmException {
		// The cast selects the String overload, not this method.
		String value = getProperty(key, (String) null);
		// Whitespace-only counts as missing. An optional key may still come back null or blank.
		if (required && StringUtils.isBlank(value)) {
			throw new DcfirmException(ExceptionCode.C004.getCode(), "缺少配置项：" + key);
		}
		return value;
	}
}
