// Stand-in for the maker's library class com.kr.common.appData.AppDataFactory: remembers the
// app's AppDataAB subclass by name and hands out its one instance, made on first use.
package com.kr.common.appData;

public class AppDataFactory {

    private static String sClassName;
    private static AppDataAB sInstance;

    public static synchronized void setClass(String className) {
        sClassName = className;
        sInstance = null;
    }

    public static synchronized AppDataAB getInstance() {
        if (sInstance == null) {
            try {
                sInstance = (AppDataAB) Class.forName(sClassName).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("AppDataAB class not usable: " + sClassName, e);
            }
        }
        return sInstance;
    }
}
