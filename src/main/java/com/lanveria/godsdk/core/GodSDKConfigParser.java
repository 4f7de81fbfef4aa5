/*
 * Reads the SDK's plugin configuration XML into a list of Plugin records with a pull parser. Each
 * Plugin element's className, versionName, versionCode and pluginType attributes are copied into a
 * new Plugin, and every child of a nested Params element becomes one name-to-text entry in its
 * params map. The record is added to the list when the Plugin end tag arrives, so list order
 * follows document order, which GodSDKAnalytics treats as priority. Two flags track whether
 * parsing is inside a Plugin and inside its Params.
 */
package com.lanveria.godsdk.core;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GodSDKConfigParser {

    private static final String MARK_PLUGIN = "Plugin";
	private static final String MARK_PARAMS = "Params";

	/**
	 * Holds one configuration entry; every field stays null when its attribute or Params element
	 * is absent, and pluginType is kept as raw text for callers to parse.
	 */
	public static class Plugin{
	    
	    public static final String VERSION_NAME = "versionName";
	    public static final String VERSION_CODE = "versionCode";
	    public static final String CLASS_NAME = "className";
	    public static final String PLUGIN_TYPE = "pluginType";
	    
		private String versionName = null;
		private String versionCode = null;
		private String className = null;
		private String pluginType = null;
		private Map<String,String> params = null;
		public Plugin(){}
		
		public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getClassName() {
            return className;
        }
        
        public void setClassName(String className) {
            this.className = className;
        }
        
        public String getPluginType() {
            return pluginType;
        }
        
        public void setPluginType(String pluginType) {
            this.pluginType = pluginType;
        }
        
        public Map<String, String> getParams() {
            return params;
        }
        
        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public String toString() {
            return "Plugin [versionName=" + versionName + ", versionCode="
                    + versionCode + ", className=" + className + ", pluginType="
                    + pluginType + ", params=" + params + "]";
        }
	}


	/**
	 * For example, a Plugin element with className="a.B" and pluginType="4" that contains Params
	 * holding an appKey element with text x yields one Plugin with className a.B, type "4" and
	 * params {appKey=x}.
	 */
	public static List<Plugin> parse(InputStream is,String encoding)throws XmlPullParserException,IOException,Exception{
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(is, encoding);
		String name;

		int eventType = xmlPullParser.getEventType();
		List<Plugin> pluginList = null;
		Plugin plugin = null;

		Map<String,String> params = null;
		boolean isPlugin = false;
		boolean isParams = false;

		while(XmlPullParser.END_DOCUMENT != eventType) {
			name = xmlPullParser.getName();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			    // The list is created at START_DOCUMENT, the parser's first event.
			    pluginList = new ArrayList<Plugin>();
				break;
			case XmlPullParser.START_TAG:
			    GodSDK.getInstance().getDebugger().i("START_TAG name == " + name );
				if(name.equals(MARK_PLUGIN)){
				    // This attribute is read here only to be logged; the loop below stores it in
				    // the record.
				    String pluginType = xmlPullParser.getAttributeValue(null,Plugin.PLUGIN_TYPE);
					GodSDK.getInstance().getDebugger().d("pluginType == " + pluginType);
					plugin = new Plugin();
					for(int i = 0; i < xmlPullParser.getAttributeCount(); i++){
						String attributeName = xmlPullParser.getAttributeName(i);
						String attributeValue = xmlPullParser.getAttributeValue(i);
						// Attribute names are matched exactly and case-sensitively; unrecognised
						// attributes are dropped.
						if(attributeName.equals(Plugin.CLASS_NAME)){
							plugin.setClassName(attributeValue);
						}else if(attributeName.equals(Plugin.VERSION_NAME)){
						    plugin.setVersionName(attributeValue);
						}else if(attributeName.equals(Plugin.VERSION_CODE)){
						    plugin.setVersionCode(attributeValue);
						}else if(attributeName.equals(Plugin.PLUGIN_TYPE)){
						    plugin.setPluginType(attributeValue);
						}
					}
					isPlugin = true;
				}else if(isPlugin && name.equals(MARK_PARAMS)){
					isParams = true;
					params = new HashMap<String,String>();
				}else if(isParams){
					// nextText reads the element's text and leaves the parser on its end tag, so
					// these child end tags never reach the END_TAG case and cannot be mistaken for
					// Params or Plugin.
					String text = xmlPullParser.nextText();
					// Keys are child tag names, so a repeated child keeps only the last text.
					params.put(name, text);
					GodSDK.getInstance().getDebugger().i("Params TEXT == " + name + " = " + text);
				}
				break;
			case XmlPullParser.END_TAG:
			    GodSDK.getInstance().getDebugger().i("END_TAG name == " + name );
				if(isPlugin && name.equals(MARK_PARAMS)){
					isParams = false;
					// Params are attached only when the Params element closes; a Plugin without
					// Params keeps a null map.
					plugin.setParams(params);
				}else if(name.equals(MARK_PLUGIN)){
					isPlugin = false;
					// A record joins the list only once its end tag is seen.
					pluginList.add(plugin);
				}
				break;
			}
			eventType = xmlPullParser.next();
		}
        GodSDK.getInstance().getDebugger().i("List<Plugin> == " + pluginList);
		return pluginList;
	}
}
