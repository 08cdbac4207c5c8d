/*
 * Stand-in for the Symbol EMDK profile manager: processProfile() parses the profile XML and
 * applies each <parm name value> to a small store of device settings, readable through
 * getDeviceSetting(). The answer is CHECK_XML with a result XML that repeats the characteristics
 * and parms, with a parm-error for anything it cannot read.
 */
package com.symbol.emdk;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProfileManager {

	public enum PROFILE_FLAG {
		SET
	}

	private static final Map<String, String> deviceSettings = new HashMap<>();

	ProfileManager() { }

	/** @return the value a profile last set for the parm name, or null when none did */
	public static String getDeviceSetting(String parmName) {
		synchronized (deviceSettings) {
			return deviceSettings.get(parmName);
		}
	}

	public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] data) {
		if (flag != PROFILE_FLAG.SET || data == null || data.length == 0 || data[0] == null) {
			return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, "no profile XML for " + profileName);
		}
		StringBuilder result = new StringBuilder();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(data[0]));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					apply(parser, result);
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("characteristic")) {
					result.append("</characteristic>");
				}
			}
		} catch (Exception e) {
			result.setLength(0);
			result.append("<parm-error desc=\"").append(escape(String.valueOf(e.getMessage()))).append("\"/>");
		}
		return new EMDKResults(EMDKResults.STATUS_CODE.CHECK_XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + result);
	}

	/** Applies a parm to the store, or opens a characteristic, and writes the result XML for it. */
	private static void apply(XmlPullParser parser, StringBuilder result) {
		String tag = parser.getName();
		String name = parser.getAttributeValue(null, "name");
		String value = parser.getAttributeValue(null, "value");
		if (tag.equals("characteristic")) {
			String type = parser.getAttributeValue(null, "type");
			result.append("<characteristic type=\"").append(escape((type != null) ? type : "")).append("\">");
		} else if (tag.equals("parm") && name != null && !name.isEmpty() && value != null) {
			synchronized (deviceSettings) {
				deviceSettings.put(name, value);
			}
			result.append("<parm name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\"/>");
		} else {
			result.append("<parm-error name=\"").append(escape((name != null) ? name : "")).append("\" desc=\"cannot read &lt;")
					.append(escape(tag)).append("&gt;\"/>");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
