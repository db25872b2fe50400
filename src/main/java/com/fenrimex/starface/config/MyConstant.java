/*
 * Holds a process-wide string that the page's ShowPickDialog call sets.
 */
package com.fenrimex.starface.config;

public class MyConstant {
    public static String clientId = "";
}
