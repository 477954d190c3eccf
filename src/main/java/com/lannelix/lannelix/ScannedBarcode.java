/*
 * Holds one scanned barcode's text, type and raw bytes, and splits the bytes into GS1
 * application-identifier (AI) fields only when a field is first asked for. Each setter raises the
 * parse flag, and the next getData call for a key other than "barcode" or "type" runs parseBarcode
 * once. parseBarcode walks the bytes against the static aiInfo table, which gives each AI prefix a
 * data type, a minimum and maximum length and whether one decimal-place digit follows the AI.
 * Parsed values go into the data map keyed by AI, with numbers and dates reformatted on the way
 * in.
 */
package com.lannelix.lannelix;

import java.util.HashMap;
import java.util.Map;

/*
 * lannelix
 * 
 * Scanned barcode class.
 */
public class ScannedBarcode {
	 //FNC1 character would be represented as ASCII 29 (the group separator GS).
	private final static byte fnc1 = 0x1D;
	
	private byte bytes[]; //Raw barcode bytes.
	/**
	 * Set by every setter and cleared by getData just before parsing, so repeated lookups reuse
	 * the data map until new input arrives.
	 */
	private boolean parse = false; //Data needs parsing.
	private String barcode = ""; //Non GS1 barcode.
	private String type = ""; //Non GS1 barcode type.
	/**
	 * Parsed values keyed by AI string, such as "01" or "310"; rebuilt from scratch on each parse.
	 */
	private final Map<String, String> data = new HashMap<String, String>();
	
	//GS1 Barcode AI's
	static class AiInfo {
		final int dataType;
	    final int minLength;
	    final int maxLength;
		final boolean decimalPlaces;
		public AiInfo (int dataType, int minLength, int maxLength, boolean decimalPlaces) {
			this.dataType = dataType;
			this.minLength = minLength;
			this.maxLength = maxLength;
			this.decimalPlaces = decimalPlaces;
		}
	}

	/**
	 * Matched by exact prefix while bytes accumulate, so no key may be a prefix of another; adding
	 * "31" would, for example, stop "310" from ever matching.
	 */
	private final static Map<String, AiInfo> aiInfo = new HashMap<String, AiInfo>();

	//Data type.
	private final static byte DATA_TYPE_STRING = 1;
	private final static byte DATA_TYPE_NUMBER = 2;
	private final static byte DATA_TYPE_DATE = 3;

	private static void addAi(int dataType, String ai, int minLength, int maxLength){
		aiInfo.put(ai, new AiInfo(dataType, minLength, maxLength, false));
	}

	/**
	 * A single length makes the field fixed-length: min and max are equal.
	 */
	private static void addAi(int dataType, String ai, int length){
		aiInfo.put(ai, new AiInfo(dataType, length, length, false));
	}
	
	private static void addAi(int dataType, String ai, int minLength, int maxLength, boolean decimalPlaces){
		aiInfo.put(ai, new AiInfo(dataType, minLength, maxLength, decimalPlaces));
	}
	
	private static void addAi(int dataType, String ai, int length, boolean decimalPlaces){
		aiInfo.put(ai, new AiInfo(dataType, length, length, decimalPlaces));
	}

	static {
		// Each entry below fixes how many characters parseBarcode takes after the AI and how it
		// formats them.
		addAi(DATA_TYPE_STRING, "00", 18);
		addAi(DATA_TYPE_STRING, "01", 14);
		addAi(DATA_TYPE_STRING, "02", 14);
		addAi(DATA_TYPE_STRING, "10", 1, 20);
		addAi(DATA_TYPE_DATE, "11", 6);
		addAi(DATA_TYPE_DATE, "12", 6);
		addAi(DATA_TYPE_DATE, "13", 6);
		addAi(DATA_TYPE_DATE, "15", 6);
		addAi(DATA_TYPE_DATE, "17", 6);
		addAi(DATA_TYPE_STRING, "20", 2);
		addAi(DATA_TYPE_STRING, "21", 1, 20);
		addAi(DATA_TYPE_STRING, "22", 1, fnc1);
		addAi(DATA_TYPE_STRING, "23", 1, 19);
		addAi(DATA_TYPE_STRING, "240", 1, 30);
		addAi(DATA_TYPE_STRING, "241", 1, 30);
		addAi(DATA_TYPE_STRING, "242", 1, 6);
		addAi(DATA_TYPE_STRING, "250", 1, 30);
		addAi(DATA_TYPE_STRING, "251", 1, 30);
		addAi(DATA_TYPE_STRING, "253", 13, 17);
		addAi(DATA_TYPE_STRING, "254", 1, 20);
		addAi(DATA_TYPE_STRING, "255", 13, 25);
		addAi(DATA_TYPE_NUMBER, "30", 1, 8);
		// These weight and measure AIs carry a fourth digit giving the decimal places, followed by
		// six data digits.
		addAi(DATA_TYPE_NUMBER, "310", 6, true);
		addAi(DATA_TYPE_NUMBER, "311", 6, true);
		addAi(DATA_TYPE_NUMBER, "312", 6, true);
		addAi(DATA_TYPE_NUMBER, "313", 6, true);
		addAi(DATA_TYPE_NUMBER, "314", 6, true);
		addAi(DATA_TYPE_NUMBER, "315", 6, true);
		addAi(DATA_TYPE_NUMBER, "316", 6, true);
		addAi(DATA_TYPE_NUMBER, "320", 6, true);
		addAi(DATA_TYPE_NUMBER, "321", 6, true);
		addAi(DATA_TYPE_NUMBER, "322", 6, true);
		addAi(DATA_TYPE_NUMBER, "323", 6, true);
		addAi(DATA_TYPE_NUMBER, "324", 6, true);
		addAi(DATA_TYPE_NUMBER, "325", 6, true);
		addAi(DATA_TYPE_NUMBER, "326", 6, true);
		addAi(DATA_TYPE_NUMBER, "327", 6, true);
		addAi(DATA_TYPE_NUMBER, "328", 6, true);
		addAi(DATA_TYPE_NUMBER, "329", 6, true);
		addAi(DATA_TYPE_NUMBER, "330", 6, true);
		addAi(DATA_TYPE_NUMBER, "331", 6, true);
		addAi(DATA_TYPE_NUMBER, "332", 6, true);
		addAi(DATA_TYPE_NUMBER, "333", 6, true);
		addAi(DATA_TYPE_NUMBER, "334", 6, true);
		addAi(DATA_TYPE_NUMBER, "335", 6, true);
		addAi(DATA_TYPE_NUMBER, "336", 6, true);
		addAi(DATA_TYPE_NUMBER, "340", 6, true);
		addAi(DATA_TYPE_NUMBER, "341", 6, true);
		addAi(DATA_TYPE_NUMBER, "342", 6, true);
		addAi(DATA_TYPE_NUMBER, "343", 6, true);
		addAi(DATA_TYPE_NUMBER, "344", 6, true);
		addAi(DATA_TYPE_NUMBER, "345", 6, true);
		addAi(DATA_TYPE_NUMBER, "346", 6, true);
		addAi(DATA_TYPE_NUMBER, "347", 6, true);
		addAi(DATA_TYPE_NUMBER, "348", 6, true);
		addAi(DATA_TYPE_NUMBER, "349", 6, true);
		addAi(DATA_TYPE_NUMBER, "350", 6, true);
		addAi(DATA_TYPE_NUMBER, "351", 6, true);
		addAi(DATA_TYPE_NUMBER, "352", 6, true);
		addAi(DATA_TYPE_NUMBER, "353", 6, true);
		addAi(DATA_TYPE_NUMBER, "354", 6, true);
		addAi(DATA_TYPE_NUMBER, "355", 6, true);
		addAi(DATA_TYPE_NUMBER, "356", 6, true);
		addAi(DATA_TYPE_NUMBER, "357", 6, true);
		addAi(DATA_TYPE_NUMBER, "360", 6, true);
		addAi(DATA_TYPE_NUMBER, "361", 6, true);
		addAi(DATA_TYPE_NUMBER, "362", 6, true);
		addAi(DATA_TYPE_NUMBER, "363", 6, true);
		addAi(DATA_TYPE_NUMBER, "364", 6, true);
		addAi(DATA_TYPE_NUMBER, "365", 6, true);
		addAi(DATA_TYPE_NUMBER, "366", 6, true);
		addAi(DATA_TYPE_NUMBER, "367", 6, true);
		addAi(DATA_TYPE_NUMBER, "368", 6, true);
		addAi(DATA_TYPE_NUMBER, "369", 6, true);
		addAi(DATA_TYPE_STRING, "37", 1, 8);
		// These are string-typed, so their decimal-place digit is read past but the stored value
		// keeps the digits as scanned.
		addAi(DATA_TYPE_STRING, "390", 1, 15, true);
		addAi(DATA_TYPE_STRING, "391", 3, 18, true);
		addAi(DATA_TYPE_STRING, "392", 1, 15, true);
		addAi(DATA_TYPE_STRING, "393", 3, 18, true);
		addAi(DATA_TYPE_STRING, "400", 1, 30);
		addAi(DATA_TYPE_STRING, "401", 3, 30);
		addAi(DATA_TYPE_STRING, "402", 17);
		addAi(DATA_TYPE_STRING, "403", 1, 30);
		addAi(DATA_TYPE_STRING, "410", 13);
		addAi(DATA_TYPE_STRING, "411", 13);
		addAi(DATA_TYPE_STRING, "412", 13);
		addAi(DATA_TYPE_STRING, "413", 13);
		addAi(DATA_TYPE_STRING, "414", 13);
		addAi(DATA_TYPE_STRING, "420", 1, 20);
		addAi(DATA_TYPE_STRING, "421", 3, 15);
		addAi(DATA_TYPE_STRING, "422", 3);
		addAi(DATA_TYPE_STRING, "423", 3, 15);
		addAi(DATA_TYPE_STRING, "424", 3);
		addAi(DATA_TYPE_STRING, "425", 3);
		addAi(DATA_TYPE_STRING, "426", 3);
		addAi(DATA_TYPE_STRING, "7001", 13);
		addAi(DATA_TYPE_STRING, "7002", 1, 30);
		addAi(DATA_TYPE_STRING, "7003", 10);
		addAi(DATA_TYPE_STRING, "7004", 1, 4);
		addAi(DATA_TYPE_STRING, "703", 3, 30);
		addAi(DATA_TYPE_STRING, "8001", 14);
		addAi(DATA_TYPE_STRING, "8002", 1, 20);
		addAi(DATA_TYPE_STRING, "8003", 14, 30);
		addAi(DATA_TYPE_STRING, "8004", 1, 30);
		addAi(DATA_TYPE_STRING, "8005", 6);
		addAi(DATA_TYPE_STRING, "8006", 18);
		addAi(DATA_TYPE_STRING, "8007", 1, 30);
		addAi(DATA_TYPE_STRING, "8008", 8, 12);
		addAi(DATA_TYPE_STRING, "8018", 18);
		addAi(DATA_TYPE_STRING, "8020", 1, 25);
		addAi(DATA_TYPE_STRING, "8100", 6);
		addAi(DATA_TYPE_STRING, "8101", 10);
		addAi(DATA_TYPE_STRING, "8102", 2);
		addAi(DATA_TYPE_STRING, "8110", 1, 30);
		addAi(DATA_TYPE_STRING, "8200", 1, 70);
		addAi(DATA_TYPE_STRING, "90", 1, 30);
		addAi(DATA_TYPE_STRING, "91", 1, 30);
		addAi(DATA_TYPE_STRING, "92", 1, 30);
		addAi(DATA_TYPE_STRING, "93", 1, 30);
		addAi(DATA_TYPE_STRING, "94", 1, 30);
		addAi(DATA_TYPE_STRING, "95", 1, 30);
		addAi(DATA_TYPE_STRING, "96", 1, 30);
		addAi(DATA_TYPE_STRING, "97", 1, 30);
		addAi(DATA_TYPE_STRING, "98", 1, 30);
		addAi(DATA_TYPE_STRING, "99", 1, 30);
	}


	/*
	 * Set barcode as it is.
	 * 
	 * @return void
	 */
	public void setBarcode(String code) {
		parse = true;
		this.barcode = code;
	}


	/*
	 * Set type as it is.
	 * 
	 * @return void
	 */
	public void setBarcodeType(String type) {
		parse = true;
		this.type = type;
	}


	/*
	 * Set barcode bytes thus GS1 AIs can be parsed.
	 * 
	 * @return void
	 */
	public void setBytes(byte[] bytes) {
		parse = true;
		this.bytes = bytes;
	}


	/*
	 * Get barcode as it is.
	 * 
	 * return String
	 */
	public String getBarcode() {
		return barcode;
	}


	/*
	 * Get type as it is.
	 * 
	 * return String
	 */
	public String getBarcodeType() {
		return type;
	}


	/*
	 * data by key.
	 * 
	 * return String
	 */
	public String getData(String name) {
		// These two keys are answered directly and never trigger a parse.
		if(name.equals("barcode")){
			return barcode;
		}else if(name.equals("type")){
			return type;
		}

		if(parse){
			// The flag is cleared before parsing, so if parsing throws, the data map stays partly
			// filled and later calls will not retry until a setter is called again.
			parse = false;
			parseBarcode();
		}

		String value = data.get(name);
		if(value==null){
			// A missing AI yields an empty string, never null.
			return "";
		}
		return value;
	}


	/*
	 * Parse barcode.
	 * 
	 * return void
	 */
	private void parseBarcode() {
		// The AI buffer grows one byte at a time until it matches a table key and is reset after
		// each field. Bytes that never match keep extending it, which ends in the "Unknown AI"
		// error.
		data.clear();
		StringBuilder ai = new StringBuilder();

		int i = 0;
		while(i < bytes.length) {
			ai.append((char) bytes[i++]);
			AiInfo info = aiInfo.get(ai.toString());
			if(info == null) {
				//No valid AI found yet, read next character.
				continue;
			}

			int decimalPlaces = 0;
			StringBuilder buf = new StringBuilder();
			if(info.decimalPlaces){
				// A non-digit in this position makes parseInt throw NumberFormatException.
				decimalPlaces = Integer.parseInt(Character.toString((char) bytes[i++]));
			}
			if(i >= bytes.length) {
				// An AI with no data after it ends parsing without an error and stores nothing for
				// it.
				return;
			}

			//Get data.
			for(int len = 0; len < info.maxLength && i < bytes.length; i++) {
				char ch = (char) bytes[i];
				if(ch == fnc1) {
					i++;
					break;
				}
				buf.append(ch);
				len++;
			}
			// A field filled to its maximum length may still be followed by a separator.
			if(buf.length() == info.maxLength && i < bytes.length && bytes[i] == fnc1) {
				i++;
			}

			if(buf.length() < info.minLength) {
				throw new IllegalArgumentException("Short field for AI \"" + ai + "\": \"" + buf + "\".");
			}

			//Parse data for HashMap.
			switch (info.dataType) {
				case DATA_TYPE_NUMBER:
					//Insert decimal point for data type number.
					if(decimalPlaces > 0) {
						String digits = buf.toString();
						// For "3102" followed by "001250", decimalPlaces is 2, so the string
						// becomes "0012.50" and is stored as "12.5".
						Double numValue = Double.parseDouble(digits.substring(0, digits.length() - decimalPlaces) + "." + digits.substring(digits.length() - decimalPlaces));
						data.put(ai.toString(), numValue.toString());
					}else{
						data.put(ai.toString(), buf.toString());
					}
				break;

				case DATA_TYPE_DATE:
					//Convert YYMMDD to yyyy-MM-dd.
					String dateString = buf.toString();
					// Six characters "AABBCC" become "20AA-BB-CC"; fields shorter than six
					// characters throw StringIndexOutOfBoundsException here.
					data.put(ai.toString(), "20" + dateString.substring(0, 2) + "-" + dateString.substring(2, 4) + "-" + dateString.substring(4, 6));
				break;
				default:
					data.put(ai.toString(), buf.toString());
			}

			ai.setLength(0); //reset.
		}
		// Leftover AI characters mean the trailing bytes matched no table key.
		if(ai.length() > 0) {
			throw new IllegalArgumentException("Unknown AI \"" + ai + "\".");
		}

	}
}
