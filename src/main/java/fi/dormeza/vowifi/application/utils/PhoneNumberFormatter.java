/*
 * Normalizes, validates and splits phone numbers with libphonenumber. The default region comes
 * from the SIM country or, on devices without telephony, the system locale. Each public method
 * resolves the region through getDefaultRegion before parsing.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.SimEngine;

import java.util.Locale;

public final class PhoneNumberFormatter
{
  private static String getDefaultRegion()
  {
    String str = ((TelephonyManager)RcsApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
    String region = str;
    // The locale fallback happens only when the SIM country is empty and the device lacks
    // telephony, so a telephony device with no SIM country ends up with an empty region.
    if ((str == null) || (str.isEmpty()))
    {
      if (!SimEngine.hasTelephony()) {
    	  region = Locale.getDefault().getCountry();
      }
    }

    if (region == null) {
    	str = "";
    } else {
    	str = region;
    }
    // Upper-cased with Locale.US to match libphonenumber's region codes, so "fi" becomes "FI".
    return str.toUpperCase(Locale.US);
  }
  
  public static String formatNumber(String pureNumber) {
	  if (pureNumber == null) {
		  return null;
	  } else {
	      String formatted = null;
		  String region = getDefaultRegion();
		  pureNumber = PhoneNumberUtils.stripSeparators(pureNumber);
		  	  // With no region, the separator-stripped number is returned as is. Otherwise it is
		  	  // formatted as E.164, so "040 123 4567" with region FI becomes "+358401234567". A
		  	  // parse failure also falls back to the stripped number.
		  	  if (region.isEmpty()) {
		  		  return pureNumber;
		  	  } else {
		  		  try {
		  			  Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(pureNumber, region);
	                  formatted = PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		  		  } catch (NumberParseException e) {
                    formatted = pureNumber;
		  		  }
                    
                    return formatted;
              }
	  }
  }
  
  /**
   * Any NumberParseException, such as a national number with no usable region, yields false
   * instead of propagating.
   */
  public static boolean isValidNumber(String str) {
	  boolean flag = false;
	  try {
		  String regionCode = getDefaultRegion();
		  Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(str, regionCode);
          flag = PhoneNumberUtil.getInstance().isValidNumber(parsed);
	  } catch (NumberParseException e) {

	  }
	  return flag;
  }
  
  /**
   * Returns the country calling code and national number as strings, so "+358 40 1234567" gives
   * ("358", "401234567"). The national number passes through a long and loses any leading zeros.
   * Null input or any exception gives null.
   */
  public static Pair<String, String> parseCountryCodeAndNumber(String str) {
	  Pair pair = null;
	  if (str == null) {
		  return null;
	  } else {
		  try {
		      String region = getDefaultRegion();
			  Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(str, region);
              String countryCode = Integer.toString(pn.getCountryCode());
              String nationalNumber = Long.toString(pn.getNationalNumber());
              pair = new Pair<String, String>(countryCode, nationalNumber);
		  } catch (Exception e) {
			  return null;
		  } 
	  
	  }
	  return pair;
  }
}
