/*
 * Checks that ConfigAnalysis fills a class's static fields from the properties file chosen by
 * @Config, with a key overridden by @ConfigField, and that saved properties can be read back from
 * their file. The expected values come from the properties files on the test classpath, so editing
 * those files changes what these assertions need.
 */
package com.xc.tool.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xc.tool.annotation.Config;
import com.xc.tool.annotation.ConfigField;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ConfigAnalysisTest {

    @Config(value = "shop", configFile = "classpath:shop-config.properties")
    static class ShopConfig {
        static String name;
        static int port;
        static Long timeout;
        static boolean open;
        static double rate;
        static List<Integer> printers;
        @ConfigField("print.address")
        static String address;
    }

    static class PlainConfig {
        static String name;
    }

    @Config(configFile = "")
    static class DefaultFileConfig {
        static String name;
    }

    @Test
    public void withoutAConfigFileTheDefaultOneIsRead() throws Exception {
        // no @Config: the keys are the field names, read from application.properties
        ConfigAnalysis.initConfig(PlainConfig.class);
        assertEquals("xc-app", PlainConfig.name);
        // an empty configFile, before any properties were loaded
        Field loaded = ConfigAnalysis.class.getDeclaredField("properties");
        loaded.setAccessible(true);
        loaded.set(null, null);
        ConfigAnalysis.initConfig(DefaultFileConfig.class);
        assertEquals("xc-app", DefaultFileConfig.name);
    }

    @Test
    public void initConfigFillsTheStaticFields() {
        ConfigAnalysis.initConfig(ShopConfig.class);
        assertEquals("xc", ShopConfig.name);
        assertEquals(9100, ShopConfig.port);
        assertEquals(Long.valueOf(5000), ShopConfig.timeout);
        assertTrue(ShopConfig.open);
        assertEquals(0.5, ShopConfig.rate, 0);
        assertEquals(Arrays.asList(1, 2, 3), ShopConfig.printers);
        assertEquals("printer.local", ShopConfig.address);
    }

    @Test
    public void savePropertiesWritesThemBack() throws Exception {
        // a folder with capitals in its name: only the prefix is matched without regard to case
        File file = Files.createTempFile(Files.createTempDirectory("Shop"), "config", ".properties").toFile();
        Properties properties = ConfigAnalysis.initProperties("file:" + file.getPath());
        properties.setProperty("shop.name", "小店");
        // saveProperties is given no path, so the read-back passes only if it writes to the file
        // these properties were loaded from and keeps the non-ASCII value intact.
        ConfigAnalysis.saveProperties(properties, "saved");
        assertEquals("小店", ConfigAnalysis.initProperties("file:" + file.getPath()).getProperty("shop.name"));
    }
}
