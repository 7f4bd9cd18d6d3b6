/*
 * Holds the app's active language and a set of cached UI strings. update switches the application
 * resources to the chosen locale and refreshes the cached strings from them; the getters and
 * translateTicketTypeName then return those cached values. Before update runs, the error strings
 * are Swedish literals and the ticket type strings are null.
 */
package se.cytatia.bim.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import se.cytatia.bim.R;

public class Localizer {

  public static final String LANGUAGE_CODE_SWEDISH = "sv";
  public static final String LANGUAGE_CODE_ENGLISH = Locale.ENGLISH.getLanguage();
  private static final String TAG = "LanguageUpdater";
  private static final boolean DEBUG = false;
  /**
   * Starts as Swedish and changes only through update.
   */
  private static String mActiveLanguage = LANGUAGE_CODE_SWEDISH;

  // Error strings
  private static String sDefaultCommunicationErrorTitle = "Kommunikationsfel";
  private static String sDefaultErrorBody = "Vänligen försök igen.";
  private static String sDefaultInternalErrorTitle = "Internt fel";
  private static String sInvalidResponseFromServerTitle = "Felaktigt svar från server";
  // Ticket type name strings
  private static String sAdultTicketTypeString;
  private static String sChildTicketTypeString;
  private static String sDuoFamilyTicketTypeString;

  private Localizer() {
  }

  public static String getDefaultCommunicationErrorTitle() {
    return sDefaultCommunicationErrorTitle;
  }

  public static String getDefaultErrorBody() {
    return sDefaultErrorBody;
  }

  public static String getDefaultInternalErrorTitle() {
    return sDefaultInternalErrorTitle;
  }

  public static String getInvalidResponseFromServerTitle() {
    return sInvalidResponseFromServerTitle;
  }

  public static String getLanguage() {
    return mActiveLanguage;
  }

  /**
   * Accepts any two-letter ISO 639 code that Locale knows, not only the two constants above; null
   * matches nothing.
   */
  private static boolean isSupportedLanguage(String languageCode) {
    boolean isSupported = false;
    for (String supportedLanguage : Locale.getISOLanguages()) {
      if (supportedLanguage.equals(languageCode)) {
        isSupported = true;
        break;
      }
    }
    return isSupported;
  }

  /**
   * Matches the Swedish server names case-insensitively after trimming. A null, empty or unmatched
   * name gives "Okänd". A matched name gives the cached string, which is null if update has not
   * run yet.
   */
  public static CharSequence translateTicketTypeName(String typeName) {
    CharSequence prettyTypeName = "Okänd";
    if (!TextUtils.isEmpty(typeName)) {
      typeName = typeName.trim();
      if (typeName.equalsIgnoreCase("Vuxen")) {
        prettyTypeName = sAdultTicketTypeString;
      } else if (typeName.equalsIgnoreCase("Barn")) {
        prettyTypeName = sChildTicketTypeString;
      } else if (typeName.equalsIgnoreCase("Duo/Familj")) {
        prettyTypeName = sDuoFamilyTicketTypeString;
      }
    }
    return prettyTypeName;
  }

  public static void update(Context context, final String language) {
    Context applicationContext = context.getApplicationContext();
    // An unsupported code such as "xx", or null, falls back to Swedish, so mActiveLanguage holds
    // either a code from Locale's list or "sv".
    String effectiveLanguageCode = isSupportedLanguage(language) ? language : LANGUAGE_CODE_SWEDISH;
    mActiveLanguage = effectiveLanguageCode;
    Locale locale = new Locale(effectiveLanguageCode);
    Resources resources = applicationContext.getResources();
    Configuration config = resources.getConfiguration();
    config.locale = locale;

    // The configuration must be applied before the string refresh below, because getString reads
    // these resources in the new locale.
    resources.updateConfiguration(config, resources.getDisplayMetrics());

    updateErrorStrings(resources);
    updateTicketTypeStrings(resources);
  }

  private static void updateErrorStrings(Resources resources) {
    sDefaultCommunicationErrorTitle = resources.getString(R.string.default_communication_error_title);
    sDefaultErrorBody = resources.getString(R.string.default_error_body);
    sDefaultInternalErrorTitle = resources.getString(R.string.default_internal_error_title);
    sInvalidResponseFromServerTitle = resources.getString(R.string.invalid_response_from_server_title);
  }

  private static void updateTicketTypeStrings(Resources resources) {
    sAdultTicketTypeString = resources.getString(R.string.ticket_types_adult);
    sChildTicketTypeString = resources.getString(R.string.ticket_types_child);
    sDuoFamilyTicketTypeString = resources.getString(R.string.ticket_types_duo);
  }
}
