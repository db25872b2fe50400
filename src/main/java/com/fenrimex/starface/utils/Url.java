/*
 * Builds server URLs from the HOUZUI environment key: getIp maps the key to a base address, and
 * the load and upload URLs append fixed paths to it.
 */
package com.fenrimex.starface.utils;

public class Url {
	public static String HOUZUI="";
	public static String LOADURL="/crmweb/pathoflife/html/pathOfLife1.html";
	public static String getIp(){
		// An unmatched key yields "", so callers then get a bare path such as LOADURL alone.
		return HOUZUI.equals("")?"http://app.example":
			HOUZUI.equals("ft")?"http://203.0.113.66:8002":
			HOUZUI.equals("sit")?"http://203.0.113.67:8003":
			HOUZUI.equals("uat")?"http://203.0.113.148:8003":
			HOUZUI.equals("test")?"http://203.0.113.65:8002":
			HOUZUI.equals("crmsim")?"http://203.0.113.67:8002":
			HOUZUI.equals("sysft")?"http://203.0.113.66:8002":
			HOUZUI.equals("sys")?"http://sys.example":
			HOUZUI.equals("ft2")?"https://sit.example":
			HOUZUI.equals("ft3")?"http://203.0.113.66:8002":
			
			"";
	}
	public static String getLoadUrl(){
		return getIp()+LOADURL;
	}
	public static String uploadUrl(){
		String ip=getIp();
		
		return ip+"/crm/file/uploadFileImg.do";
	}


}
