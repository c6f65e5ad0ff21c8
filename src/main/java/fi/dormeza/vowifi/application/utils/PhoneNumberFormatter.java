package fi.dormeza.vowifi.application.utils;

import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.google.a.a.f;
import com.google.a.a.g;
import com.google.a.a.h;
import com.google.a.a.i;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.SimEngine;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;

public final class PhoneNumberFormatter
{
  /**
   * Uses the SIM country; if none and the device has no telephony, the locale country; result is
   * upper case, or empty.
   */
  private static String getDefaultRegion()
  {
    Object region = (TelephonyManager)RcsApplication.getAppContext().getSystemService("phone");
    String str = ((TelephonyManager)region).getSimCountryIso();
    region = str;
    if ((str == null) || (str.isEmpty()))
    {
      region = str;
      if (!SimEngine.hasTelephony()) {
    	  region = Locale.getDefault().getCountry();
      }
    }

    if (region == null) {
    	str = "";
    } else {
    	str = (String)region;
    }
    return str.toUpperCase(Locale.getDefault());
  }
  
  /**
   * Returns null for null input, the number without separators when no region is known, and the
   * stripped number if parsing fails.
   */
  public static String formatNumber(String pureNumber) {
	  if (pureNumber == null) {
		  return null;
	  } else {
	      String formatted = null;
		  String region = getDefaultRegion();
		  pureNumber = PhoneNumberUtils.stripSeparators(pureNumber);
		  	  if (region.isEmpty()) {
		  		  return pureNumber;
		  	  } else {
		  		  try {
		  			  i.a parsed = g.a().a(pureNumber, region);
	                  g util = g.a();
	                  int formatType = g.a.a;
	                  
	                  // Formatting runs only when the parsed number has a national number, no raw
	                  // input was kept, or that raw input is empty.
	                  if ((parsed.c != 0L) || (!parsed.j) || ((formatted = parsed.k).length() <= 0)) {
	                		  StringBuilder builder = new StringBuilder(20);
	                		  builder.setLength(0);
	                        int cc = parsed.a_4;
	                        String nationalSignificant = g.a(parsed);
	                        // With this format type set just above, only this branch is reached.
	                        if (formatType == g.a.a) {
	                           builder.append(nationalSignificant);
	                           g.a(cc, g.a.a, builder);
	                        } else if (!util.i_2.containsKey(cc)){
	                      	  	builder.append(nationalSignificant);
	                        } else {
	                      	 h.b metadata = util.a(cc, util.a(cc));
	                      	 String formatedNumber = nationalSignificant;
	                      	 com.google.a.a.h.a nf = null;
	                      	  // The intl formats are preferred when present unless the format is
	                      	  // the national type.
	                      	  nf = util.a(metadata.t.size() != 0 && formatType != g.a.c ? metadata.t : metadata.s, nationalSignificant);
	                      	  if (nf != null) {
	                      		  String formatRule = nf.b;
	                      		  String patten = nf.a;
	                      		  Matcher matcher = util.j.a(patten).matcher(nationalSignificant);
	                      		  int nationalFormat = g.a.c;
	                      		  String domesticRule = nf.d;
	                      		  // The national prefix rule is only put in for the national
	                      		  // format with a domestic rule.
	                      		  if ((formatType != g.a.c) || (domesticRule == null) || (domesticRule.length() <= 0)) {
	                      			  formatedNumber = matcher.replaceAll(formatRule);
	                      		  } else {
	                      			formatedNumber = matcher.replaceAll(g.h.matcher(formatRule).replaceFirst(domesticRule));
	                      		  }
	                      		  
	                      		  // Leading punctuation is dropped and the remaining separators
	                      		  // become dashes.
	                      		  if (formatType == g.a.d) {
	                      			  Matcher firstMatcher = g.c_3.matcher(formatedNumber);
	                      			  if (firstMatcher.lookingAt()) {
	                      				  formatedNumber = firstMatcher.replaceFirst("");
	                      			  }
	                      			  firstMatcher = firstMatcher.reset(formatedNumber);
	                      			  formatedNumber = firstMatcher.replaceAll("-");
	                      		  }
	                      	  }
	                      	  
	                      	  builder.append(formatedNumber);
	                      	  // Extension style depends on format type and the region's preferred
	                      	  // prefix.
	                      	  if ((parsed.d) && (parsed.e.length() > 0)) {
	                      		  if (formatType == g.a.d) {
	                      			  builder.append(";ext=").append(parsed.e);
	                      		  } else if (metadata.n) {
	                      			  builder.append(metadata.o).append(parsed.e);
	                      		  } else {
	                      			  builder.append(" ext. ").append(parsed.e);
	                      		  }
	                      	  }
	                      	  g.a(cc, formatType, builder);
	                        }
	                        formatted = builder.toString();
	                  }
		  		  } catch (f e) {
                    formatted = pureNumber;
		  		  }
                    
                    return formatted;
              }
	  }
  }
  
  /**
   * False when the number cannot be parsed, has no known region, or is judged invalid.
   */
  public static boolean isValidNumber(String str) {
	  boolean flag = false;
	  try {
		  String regionCode = getDefaultRegion();
		  i.a na = g.a().a(str, regionCode);
          g util = g.a();
          int cc = na.a_4;
          List<String> regions = util.i_2.get(Integer.valueOf(cc));
          String deductedRegion = null;
          if (regions == null) {
        	  g.a_4.log(Level.INFO, "Missing/invalid country_code (" + cc + ")");
          } else if (regions.size() == 1) {
        	  deductedRegion = (String)regions.get(0);
          } else {
        	  deductedRegion = util.a(na, regions);
          }
          
          int countryCode = na.a_4;
          h.b metaData = util.a(countryCode, deductedRegion);
          boolean flag2 = metaData != null;
          boolean flag3;
          // Region 001 is non geographic, so its calling code is not checked.
          if (!flag2 || ((!"001".equals(deductedRegion)) && (countryCode != util.b(deductedRegion)))) {
        	  flag3 = false;
          } else {
        	  flag3 = true;
          }
          
          if (flag2 && flag3) {
        	  flag = util.a(g.a(na), metaData) != g.b.l;
          }
	  } catch (f e) {

	  }
	  return flag;
  }
  
  /**
   * Returns the calling code and national number as strings, or null on null input or any parse
   * failure.
   */
  public static Pair<String, String> parseCountryCodeAndNumber(String str) {
	  Pair pair = null;
	  if (str == null) {
		  return null;
	  } else {
		  try {
		      String region = getDefaultRegion();
			  i.a pn = g.a().a(str, region);
              String countryCode = Integer.toString(pn.a_4);
              String nationalNumber = Long.toString(pn.c);
              pair = new Pair<String, String>(countryCode, nationalNumber);
		  } catch (Exception e) {
			  return null;
		  } 
	  
	  }
	  return pair;
  }
}
