/*
 * Loads a Java properties file into a map and serves its values as trimmed strings or parsed
 * integers. The constructor copies every property through put as a String. getString and getInt
 * read from the same map, and put can add or replace entries later.
 */
package com.welmenix.mcf.eaichecker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class Configuration {

    private final static Logger _logger = Logger.getLogger(Configuration.class);
    
    /**
     * Package-visible raw map; the values loaded from the file are Strings, which getString relies
     * on when it casts.
     */
    Map config = new HashMap();
    
    public Configuration(String path) throws FileNotFoundException, IOException {
        Properties prop = new Properties();
        FileInputStream in = new FileInputStream(path);
        prop.load(in);
        in.close();
        
        Set entrySet = prop.entrySet();
        Iterator iterator = entrySet.iterator();
        
        _logger.debug("Loading configuration...");
        for (;iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            put(entry.getKey().toString(), entry.getValue().toString());
        }
        
        // printing the configuration setting
        _logger.debug(config);
    }
    
    public Object get(String key) {
        return config.get(key);
    }
    
    public void put(String key, Object value) {
        config.put(key, value);
    }
    
    public String getString(String key) {
        // A missing key gives null, and trim then throws NullPointerException; a non-String value
        // added through put fails the cast.
        String value = (String)config.get(key); 
        return value.trim();
    }
    
    public int getInt(String key) {
        // Parses the trimmed value, so " 1414 " gives 1414; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(getString(key));
    }

}
