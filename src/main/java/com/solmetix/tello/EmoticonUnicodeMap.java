/*
 * Builds two lookup tables that share the string keys "1" through "66". The first maps each key to
 * one supplementary character, written in the source as a UTF-16 surrogate pair. The second maps
 * the same key to the text of that escape, with the backslashes kept as literal characters. The
 * constructor fills the first table and then calls reverseMap to fill the second, so both tables
 * are complete once construction returns.
 */
package com.solmetix.tello;

import java.util.HashMap;
import java.util.Map;

public class EmoticonUnicodeMap {

	/**
	 * Key to character: each value is a two-char Java string holding one code point. A key outside
	 * "1".."66" gets null from get.
	 */
	public Map<String, String> emoticonMap;
	/**
	 * Same keys as emoticonMap, not swapped. Each value holds the escape as plain text. It stays
	 * null until reverseMap has run.
	 */
	public Map<String, String> reverseEmoticonMap;
	
	/**
	 * Entries are filled in key order, and each key is distinct, so no put overwrites an earlier
	 * one.
	 */
	public EmoticonUnicodeMap(){
		emoticonMap = new HashMap<String, String>();
		
		emoticonMap.put("1", "\ud83d\ude0a");
		emoticonMap.put("2", "\ud83d\ude1e");
		emoticonMap.put("3", "\ud83d\ude03");
		emoticonMap.put("4", "\ud83d\ude0e");
		emoticonMap.put("5", "\ud83d\ude26");
		emoticonMap.put("6", "\ud83d\ude09");
		emoticonMap.put("7", "\ud83d\ude22");
		emoticonMap.put("8", "\ud83d\ude13");
		emoticonMap.put("9", "\ud83d\ude10");
		emoticonMap.put("10", "\ud83d\ude17");
		emoticonMap.put("11", "\ud83d\ude1b");
		emoticonMap.put("12", "\ud83d\ude33");
		emoticonMap.put("13", "\ud83d\udd32");
		emoticonMap.put("14", "\ud83d\ude34");
		emoticonMap.put("15", "\ud83d\ude11");
		emoticonMap.put("16", "\ud83d\ude0d");
		emoticonMap.put("17", "\ud83d\udd34");
		emoticonMap.put("18", "\ud83d\udd35");
		emoticonMap.put("19", "\ud83d\udd36");
		emoticonMap.put("20", "\ud83d\ude4b");
		emoticonMap.put("21", "\ud83d\udc4b");
		emoticonMap.put("22", "\ud83d\udd37");
		emoticonMap.put("23", "\ud83d\ude04");
		emoticonMap.put("24", "\ud83d\ude07");
		emoticonMap.put("25", "\ud83d\udc85");
		emoticonMap.put("26", "\ud83d\udc4f");
		emoticonMap.put("27", "\ud83d\udc46");
		emoticonMap.put("28", "\ud83d\udd38");
		emoticonMap.put("29", "\ud83d\ude0f");
		emoticonMap.put("30", "\ud83d\ude0c");
		emoticonMap.put("31", "\ud83d\udd39");
		emoticonMap.put("32", "\ud83d\ude1f");
		emoticonMap.put("33", "\ud83d\ude49");
		emoticonMap.put("34", "\ud83d\udd3c");
		emoticonMap.put("35", "\ud83d\ude20");
		emoticonMap.put("36", "\ud83d\udcde");
		emoticonMap.put("37", "\ud83d\udd3d");
		emoticonMap.put("38", "\ud83d\udd33");
		emoticonMap.put("39", "\ud83d\ude08");
		emoticonMap.put("40", "\ud83d\ude24");
		emoticonMap.put("41", "\ud83c\udf89");
		emoticonMap.put("42", "\ud83d\ude37");
		emoticonMap.put("43", "\ud83d\udd3a");
		emoticonMap.put("44", "\ud83d\udcd6");
		emoticonMap.put("45", "\ud83d\udc4a");
		emoticonMap.put("46", "\ud83d\ude06");
		emoticonMap.put("47", "\ud83d\ude48");
		emoticonMap.put("48", "\ud83d\udd52");
		emoticonMap.put("49", "\ud83d\ude36");
		emoticonMap.put("50", "\ud83d\ude47");
		emoticonMap.put("51", "\ud83c\udfc8");
		emoticonMap.put("52", "\ud83c\udf82");
		emoticonMap.put("53", "\ud83c\udf75");
		emoticonMap.put("54", "\ud83d\udc83");
		emoticonMap.put("55", "\ud83d\udc28");
		emoticonMap.put("56", "\ud83d\udc93");
		emoticonMap.put("57", "\ud83d\udd2a");
		emoticonMap.put("58", "\ud83c\udf37");
		emoticonMap.put("59", "\ud83c\udf55");
		emoticonMap.put("60", "\ud83d\udd50");
		emoticonMap.put("61", "\ud83d\udc49");
		emoticonMap.put("62", "\ud83d\udce8");
		emoticonMap.put("63", "\ud83d\udc4e");
		emoticonMap.put("64", "\ud83c\udf1f");
		emoticonMap.put("65", "\ud83d\udc4d");
		emoticonMap.put("66", "\ud83c\udf05");
		
		// Runs last so that both tables exist before any caller can reach the object.
		reverseMap();
	}
	
	
	
	/**
	 * Builds a fresh map on every call, so calling it again discards any entries that callers
	 * added in the meantime.
	 */
	public void reverseMap(){
		
		// A new HashMap is assigned rather than cleared, so callers holding the old reference keep
		// the old contents.
		reverseEmoticonMap = new HashMap<String, String>();
		
		reverseEmoticonMap.put("1", "\\\\ud83d\\\\ude0a");
		reverseEmoticonMap.put("2", "\\\\ud83d\\\\ude1e");
		reverseEmoticonMap.put("3", "\\\\ud83d\\\\ude03");
		reverseEmoticonMap.put("4", "\\\\ud83d\\\\ude0e");
		reverseEmoticonMap.put("5", "\\\\ud83d\\\\ude26");
		reverseEmoticonMap.put("6", "\\\\ud83d\\\\ude09");
		reverseEmoticonMap.put("7", "\\\\ud83d\\\\ude22");
		reverseEmoticonMap.put("8", "\\\\ud83d\\\\ude13");
		reverseEmoticonMap.put("9", "\\\\ud83d\\\\ude10");
		reverseEmoticonMap.put("10", "\\\\ud83d\\\\ude17");
		reverseEmoticonMap.put("11", "\\\\ud83d\\\\ude1b");
		reverseEmoticonMap.put("12", "\\\\ud83d\\\\ude33");
		reverseEmoticonMap.put("13", "\\\\ud83d\\\\udd32");
		reverseEmoticonMap.put("14", "\\\\ud83d\\\\ude34");
		reverseEmoticonMap.put("15", "\\\\ud83d\\\\ude11");
		reverseEmoticonMap.put("16", "\\\\ud83d\\\\ude0d");
		reverseEmoticonMap.put("17", "\\\\ud83d\\\\udd34");
		reverseEmoticonMap.put("18", "\\\\ud83d\\\\udd35");
		reverseEmoticonMap.put("19", "\\\\ud83d\\\\udd36");
		reverseEmoticonMap.put("20", "\\\\ud83d\\\\ude4b");
		reverseEmoticonMap.put("21", "\\\\ud83d\\\\udc4b");
		reverseEmoticonMap.put("22", "\\\\ud83d\\\\udd37");
		reverseEmoticonMap.put("23", "\\\\ud83d\\\\ude04");
		reverseEmoticonMap.put("24", "\\\\ud83d\\\\ude07");
		reverseEmoticonMap.put("25", "\\\\ud83d\\\\udc85");
		reverseEmoticonMap.put("26", "\\\\ud83d\\\\udc4f");
		reverseEmoticonMap.put("27", "\\\\ud83d\\\\udc46");
		reverseEmoticonMap.put("28", "\\\\ud83d\\\\udd38");
		reverseEmoticonMap.put("29", "\\\\ud83d\\\\ude0f");
		reverseEmoticonMap.put("30", "\\\\ud83d\\\\ude0c");
		reverseEmoticonMap.put("31", "\\\\ud83d\\\\udd39");
		reverseEmoticonMap.put("32", "\\\\ud83d\\\\ude1f");
		reverseEmoticonMap.put("33", "\\\\ud83d\\\\ude49");
		reverseEmoticonMap.put("34", "\\\\ud83d\\\\udd3c");
		reverseEmoticonMap.put("35", "\\\\ud83d\\\\ude20");
		reverseEmoticonMap.put("36", "\\\\ud83d\\\\udcde");
		reverseEmoticonMap.put("37", "\\\\ud83d\\\\udd3d");
		reverseEmoticonMap.put("38", "\\\\ud83d\\\\udd33");
		reverseEmoticonMap.put("39", "\\\\ud83d\\\\ude08");
		reverseEmoticonMap.put("40", "\\\\ud83d\\\\ude24");
		reverseEmoticonMap.put("41", "\\\\ud83c\\\\udf89");
		reverseEmoticonMap.put("42", "\\\\ud83d\\\\ude37");
		reverseEmoticonMap.put("43", "\\\\ud83d\\\\udd3a");
		reverseEmoticonMap.put("44", "\\\\ud83d\\\\udcd6");
		reverseEmoticonMap.put("45", "\\\\ud83d\\\\udc4a");
		reverseEmoticonMap.put("46", "\\\\ud83d\\\\ude06");
		reverseEmoticonMap.put("47", "\\\\ud83d\\\\ude48");
		reverseEmoticonMap.put("48", "\\\\ud83d\\\\udd52");
		reverseEmoticonMap.put("49", "\\\\ud83d\\\\ude36");
		reverseEmoticonMap.put("50", "\\\\ud83d\\\\ude47");
		reverseEmoticonMap.put("51", "\\\\ud83c\\\\udfc8");
		reverseEmoticonMap.put("52", "\\\\ud83c\\\\udf82");
		reverseEmoticonMap.put("53", "\\\\ud83c\\\\udf75");
		reverseEmoticonMap.put("54", "\\\\ud83d\\\\udc83");
		reverseEmoticonMap.put("55", "\\\\ud83d\\\\udc28");
		reverseEmoticonMap.put("56", "\\\\ud83d\\\\udc93");
		reverseEmoticonMap.put("57", "\\\\ud83d\\\\udd2a");
		reverseEmoticonMap.put("58", "\\\\ud83c\\\\udf37");
		reverseEmoticonMap.put("59", "\\\\ud83c\\\\udf55");
		reverseEmoticonMap.put("60", "\\\\ud83d\\\\udd50");
		reverseEmoticonMap.put("61", "\\\\ud83d\\\\udc49");
		reverseEmoticonMap.put("62", "\\\\ud83d\\\\udce8");
		reverseEmoticonMap.put("63", "\\\\ud83d\\\\udc4e");
		reverseEmoticonMap.put("64", "\\\\ud83c\\\\udf1f");
		reverseEmoticonMap.put("65", "\\\\ud83d\\\\udc4d");
		reverseEmoticonMap.put("66", "\\\\ud83c\\\\udf05");
		
	}
	
}
