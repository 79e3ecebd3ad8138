/*
 * Loads configuration strings and one integer from the compiled XML resource R.xml.consts into
 * static fields, so every instance shares the same values and the getters just read them back. The
 * constructor walks the pull parser's events, remembers the name of the latest start tag, and
 * stores the next text event in the field whose tag name matches. Tags that match no field are
 * ignored. The shared initialized flag is set only after the whole document has been read, so an
 * exception leaves it false and the next construction parses again. Any value whose tag is absent
 * stays null, or 0 for the count.
 */
package by.fenteto.ringtonecreator;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class XmlVariablesReader
{
  /**
   * Filled by Integer.parseInt on the number_of_ringtones text, so "5" gives 5.
   */
  private static int numberOfRingtones;

  private static String applicationName;

  private static String applicationVersion;

  private static String startupNag;

  private static String admobPublisherId;

  private static String flurryKey;

  private static String moreApps;

  private static String help;

  private static String upgradeUrl;

  /**
   * Shared by every instance, so the resource is parsed at most once per process after a complete
   * pass succeeds.
   */
  private static boolean initialized = false;

  public XmlVariablesReader(Context context)
  {
    if (!initialized)
    {
      Log.d(XmlVariablesReader.class.toString(), "Start initializing");

      XmlResourceParser xrp = context.getResources().getXml(R.xml.consts);

      try
      {

        // Starts empty, so text that comes before the first start tag matches no name and is
        // dropped.
        String tagName = "";
        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT)
        {
          // tagName is not cleared at an end tag, so any text event is matched against the most
          // recent start tag name.
          if (xrp.getEventType() == XmlResourceParser.START_TAG)
            tagName = xrp.getName();
          else
          if (xrp.getEventType() == XmlResourceParser.END_TAG)
          {

          } else
          if (xrp.getEventType() == XmlResourceParser.TEXT)
          {
            String text = xrp.getText();
            if (tagName.equals("admon_publisher_id"))
            {
              Log.d(XmlVariablesReader.class.toString(), "admon_publisher_id was found: " + text);
              admobPublisherId = text;
            }
            else if (tagName.equals("flurry_key"))
            {
              Log.d(XmlVariablesReader.class.toString(), "flurry_key was found");
              flurryKey = text;
            }
            else if (tagName.equals("startup_nag"))
            {
              Log.d(XmlVariablesReader.class.toString(), "startup_nag was found: " + text);
              startupNag = text;
            }
            else if (tagName.equals("more_apps"))
            {
              Log.d(XmlVariablesReader.class.toString(), "more_apps was found: " + text);
              moreApps = text;
            }
            else if (tagName.equals("application_name"))
            {
              Log.d(XmlVariablesReader.class.toString(), "application_name was found: " + text);
              applicationName = text;
            }
            else if (tagName.equals("application_version"))
            {
              Log.d(XmlVariablesReader.class.toString(), "application_version was found: " + text);
              applicationVersion = text;
            }
            else if (tagName.equals("number_of_ringtones"))
            {
              Log.d(XmlVariablesReader.class.toString(), "number_of_ringtone was found: " + text);
              // Text that is not a plain integer, such as "5 " with a trailing space, throws
              // NumberFormatException. The catch below then ends the pass, keeping only the fields
              // already assigned.
              numberOfRingtones = Integer.parseInt(text);
            }
            else if (tagName.equals("help"))
            {
              Log.d(XmlVariablesReader.class.toString(), "help was found: " + text);
              help = text;
            }
            else if (tagName.equals("upgrade"))
            {
              Log.d(XmlVariablesReader.class.toString(), "upgrade was found: " + text);
              upgradeUrl = text;
            }
          }
          // Advancing here is what moves the loop toward END_DOCUMENT; each event is handled
          // exactly once.
          xrp.next();
        }
        initialized = true;
        // The return still runs the finally block, so the parser is closed on success as well as
        // on error.
        return;
      } catch (NumberFormatException e)
      {
        e.printStackTrace();
      } catch (XmlPullParserException e)
      {
        e.printStackTrace();
      } catch (IOException e)
      {
        e.printStackTrace();
      } finally
      {
        xrp.close();
      }
    }
  }

  // Methods for getting
  public String getHelpText()
  {
    return help;
  }

  public int getNumberOfRingtones()
  {
    return numberOfRingtones;
  }

  public String getStartupNag()
  {
    return startupNag;
  }

  public String getFlurryKey()
  {
    return flurryKey;
  }

  public String getApplicationVersion()
  {
    return applicationVersion;
  }

  public String getApplicationName()
  {
    return applicationName;
  }

  public String getAdmobPublisherId()
  {
    return admobPublisherId;
  }

  public String getMoreApps()
  {
    return moreApps;
  }

  public String getUpgradeUrl()
  {
    return upgradeUrl;
  }
}
