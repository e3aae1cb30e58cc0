/*
 * Keeps a chosen language and country in the private preferences file "ZENDARA_LANGUAGE" under
 * keys "l" and "c", and falls back to the device default locale when a saved value is empty.
 * setLanguage applies the pair to the app's resource configuration and maps it to only three
 * locales: zh with country cn gives simplified Chinese, zh with any other country gives
 * traditional Chinese, and anything else gives US English. autoSetLanguage reapplies the stored
 * choice, while setLanguageAndSave applies a new choice and then persists it.
 */
package com.zendara.beacon.util.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 关于文字显示的帮助类
 */
public class SettingService {
    private static SettingService settings;
   
    private SettingService(){
    	
    }
    public static SettingService getSettings(){
    	if(settings==null)
    		settings=new SettingService();
    	return settings;
    }
    
    /**
     * 获取记录的 应用设置语言
     * @param context
     * @return
     */
    public String getLanguage(Context context){
    	// An empty string is the "not chosen" marker, so a missing key falls through to the system
    	// language.
    	String strlan=context.getSharedPreferences("ZENDARA_LANGUAGE",  Context.MODE_PRIVATE).getString("l","");
    	if(strlan.length()<1){
    		strlan=getSysLanguage();
    	}
    	return strlan;
    }
    
    public String getCountry(Context context){
    	String strcountry=context.getSharedPreferences("ZENDARA_LANGUAGE", Context.MODE_PRIVATE).getString("c","");
    	if(strcountry.length()<1){
    		strcountry=getSysCountry();
    	}
    	return strcountry;
    }
    
    /**
     *保存当前的语言设置和国家
     * @param context
     * @param strLan
     * @param country
     */
    public void saveLangue(Context context,String strLan,String country){
    	SharedPreferences.Editor sp=context.getSharedPreferences("ZENDARA_LANGUAGE", Context.MODE_PRIVATE).edit();
    	sp.putString("l", strLan);
    	sp.putString("c", country);
    	// commit writes synchronously and finishes before this method returns.
    	sp.commit();
    }
    
    public boolean isChinese(Context context){
    	// This is an exact, case-sensitive match, unlike setLanguage, which accepts "zh" in any
    	// case.
    	return getLanguage(context).equals("zh");
    }
    
 
    public void autoSetLanguage(Context context){
    	String strlan=getLanguage(context);
    	String country=getCountry(context);
    	// Each getter already substitutes the system value, so the else branch only runs when the
    	// device locale itself yields an empty language or country.
    	if(country.length()>0&&strlan.length()>0){
    		setLanguage(context,strlan,country);
    	}else{
    		setLanguage(context,getSysLanguage(),getSysCountry());
    	}
    }
    
    public String getSysLanguage(){
    	return Locale.getDefault().getLanguage();
    }
    public String getSysCountry(){
    	return Locale.getDefault().getCountry();
    }
    
    /**
     * 保存语言设置项，并且更换语言
     * @param context
     * @param strLan
     * @param country
     */
    public void setLanguageAndSave(Context context,String strLan,String country){
    	setLanguage(context,strLan,country);
    	// The new locale takes effect first, and the pair is then stored so that autoSetLanguage
    	// can restore it later.
    	saveLangue(context,strLan,country);
    }
    
    /**
     * '更新语言'
     */
    public void setLanguage(Context context,String strlan,String strCountry) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        //判断系统的默认的语言种类
        if ("zh".equalsIgnoreCase(strlan)) {
            //判断简体中文
            if(strCountry.equalsIgnoreCase("cn"))
                config.locale = Locale.SIMPLIFIED_CHINESE;
            else
                //判断繁体中文
                config.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            // Any non-zh language, for example ("fr","FR"), ends up as Locale.US; ("zh","TW")
            // takes the traditional Chinese branch above.
            config.locale = Locale.US;
        }
        DisplayMetrics dm = resources.getDisplayMetrics();
        // This changes the configuration of the shared Resources, so only strings loaded
        // afterwards use the new locale.
        resources.updateConfiguration(config, dm);
    }
  
}
