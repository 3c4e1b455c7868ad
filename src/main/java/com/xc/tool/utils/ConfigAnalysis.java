/*
 * Fills the static fields of a class from a properties file and can write properties back to that
 * file. initConfig takes a module name and a file from @Config and loads the file through
 * initProperties when needed. It then builds a key for each declared field, converts the string
 * value with typeConversion and assigns it. The loaded Properties and the most recently resolved
 * file path are kept in static fields shared by all calls, so saveProperties writes to whichever
 * file initProperties resolved last.
 */
package com.xc.tool.utils;

import com.xc.tool.annotation.Config;
import com.xc.tool.annotation.ConfigField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * @desc 配置文件解析工具类
 */
public class ConfigAnalysis {

    /**
     * Set by every initProperties call, even when reading fails. saveProperties needs it set
     * first, because a null path makes the FileOutputStream constructor throw.
     */
    private static String filePath;
    /**
     * Shared by all initConfig calls; replaced whenever a non-empty configFile is given or nothing
     * has been loaded yet.
     */
    private static Properties properties;

    /**
     * 初始化配置文件
     *
     * @param clazz 标注了注解的类
     */
    public static void initConfig(Class<?> clazz) {
        try {
            // 获取该类里的所有字段的集合
            Field[] fields = clazz.getDeclaredFields();

            // 判断该类是否有注解 @Config
            String moduleName = "";
            String configFile = null;
            // Without @Config, moduleName stays empty and configFile stays null. A null configFile
            // passes the check below, so the default file is read again on each such call.
            if (clazz.isAnnotationPresent(Config.class)) {
                moduleName = clazz.getAnnotation(Config.class).value();
                configFile = clazz.getAnnotation(Config.class).configFile();// 获取指定配置文件
            }

            // An empty configFile keeps the properties already loaded, or loads the default file.
            if (!"".equals(configFile) || properties == null) {
                properties = initProperties(configFile);
            }

            for (Field field : fields) {

                // 判断该类的字段是否有注解 @ConfigField
                if (field.isAnnotationPresent(ConfigField.class)) {
                    field.setAccessible(true);
                    String key = field.getAnnotation(ConfigField.class).value();// 获取注解内容

                    // 如果注解内容为空则将字段名赋值给key
                    if (!"".equals(moduleName)) {
                        if (!key.equals("")) {
                            key = moduleName + "." + key;
                        } else {
                            key = field.getName();
                        }
                    } else {
                        if (key.equals("")) {
                            key = field.getName();
                        }
                    }

                    String value = properties.getProperty(key);
                    if (value != null) {
                        // Passing the Class as target works only for static fields. For an
                        // instance field with a matching key, Field.set throws, the outer catch
                        // ends the loop, and later fields stay unset. A missing key leaves the
                        // field's current value in place.
                        field.set(clazz, typeConversion(value, field));
                    }
                } else {
                    field.setAccessible(true);
                    // Fields without @ConfigField are filled too, from "module.fieldName" or the
                    // bare field name.
                    String key = "".equals(moduleName) ? field.getName() : (moduleName + "." + field.getName());
                    String value = properties.getProperty(key);
                    if (value != null) {
                        field.set(clazz, typeConversion(value, field));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses a parser from the field's declared type; other types get the raw string. A parse
     * error, such as Integer.parseInt("abc"), propagates to initConfig's catch. Boolean fields get
     * false for any text other than "true" in any case.
     */
    private static Object typeConversion(String value, Field field) {
        Object object = value;
        Class<?> type = field.getType();
        if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            object = Boolean.parseBoolean(value);
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            object = Long.parseLong(value);
        } else if (type.equals(int.class) || type.equals(Integer.class)) {
            object = Integer.parseInt(value);
        } else if (type.equals(byte.class) || type.equals(Byte.class)) {
            object = Byte.parseByte(value);
        } else if (type.equals(short.class) || type.equals(Short.class)) {
            object = Short.parseShort(value);
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            object = Float.parseFloat(value);
        } else if (type.equals(double.class) || type.equals(Double.class)) {
            object = Double.parseDouble(value);
        } else if (type.equals(List.class)) {
            // The field must declare its element type, as in List<String>; a raw List fails this
            // cast.
            ParameterizedType pt = (ParameterizedType) field.getGenericType();
            if (pt != null) {
                object = JSONUtils.getListByString(value, (Class) pt.getActualTypeArguments()[0]);
            }
        }
        return object;
    }

    /**
     * 读取配置文件
     *
     * @param configFile 文件路径
     * @return 读取到的配置
     */
    public static synchronized Properties initProperties(String configFile) {

        Properties p = new Properties();
        InputStream is = null;
        try {
            // A null or empty path selects application.properties under the classpath root.
            if (configFile == null || "".equals(configFile)) {
                configFile = "classPath:application.properties";
            }

            // Prefixes match in any case. "classPath:app.properties" splits into ["",
            // "app.properties"] and resolves under rootPath. "file:conf/app.properties" becomes
            // "conf/app.properties". A path with no prefix also resolves under rootPath.
            String[] classpathSplit = configFile.split("(?i)classpath:");
            String[] fileSplit = configFile.split("(?i)file:");

            String rootPath = ConfigAnalysis.class.getResource("/").getPath();

            if (classpathSplit.length > 1) {
                filePath = rootPath + classpathSplit[1];
            } else if (fileSplit.length > 1) {
                filePath = fileSplit[1];
            } else {
                filePath = rootPath + configFile;
            }

            // A missing file throws FileNotFoundException, which is caught. The method then
            // returns an empty Properties while filePath still names the missing file.
            File file = new File(filePath);
            is = new FileInputStream(file);
            // read as UTF-8, as saveProperties writes it
            p.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    /**
     * Returns the shared object itself, so changes to it are seen by later initConfig reads and
     * can be passed to saveProperties.
     */
    public static Properties getProperties() {
        return properties;
    }

    /**
     * 保存配置文件
     *
     * @param properties 新的配置文件
     * @param comments   备注
     */
    public static void saveProperties(Properties properties, String comments) {

        // Overwrites the file at filePath with the given properties, which need not be the shared
        // ones. A failed write is only printed.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8)) {
            properties.store(outputStreamWriter, comments);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
