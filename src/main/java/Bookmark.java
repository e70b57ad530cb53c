/*
 * Serializes bookmarks to a delimited text form and back, and tests whether a stored bookmark
 * answers a given request. toString writes one record: fields separated by "`/`" and ended by
 * "`#`". parseAll cuts a string into such records and passes each to parseRecord, which reads
 * eight fixed fields and then any name$value parameter pairs. matches turns nulls into empty
 * strings, then checks the URL, the form settings and the parameters, in that order.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Bookmark
{
  public String title;
  public String url;
  public String formMethod;
  public String formEnctype;
  public String formCharset;
  public boolean locked;
  public boolean visited;
  public boolean isWapMode;
  public NameValue[] parameters;
  public Hashtable attributes;
  public String pageInfo;
  
  public Bookmark() {}
  
  public static final Bookmark[] parseAll(String serializedBookmarks)
  {
    // The result always has eight slots, and unused slots stay null. A ninth record throws an
    // index exception that the catch below swallows, so only the first eight records are kept.
    Bookmark[] entries = new Bookmark[8];
    try
    {
      int index = 0;
      int position = 0;
      // The test needs a position above zero. An empty string, a string with no terminator, or one
      // that starts with the terminator ends the scan. Text after the last terminator is ignored.
      while ((serializedBookmarks != null) && ((position = serializedBookmarks.indexOf("`#`")) > 0)) {
        String record = serializedBookmarks.substring(0, position);
        serializedBookmarks = serializedBookmarks.substring(position + 3);
        entries[(index++)] = parseRecord(record);
      }
    }
    catch (Exception e) {}
    return entries;
  }
  
  private static Bookmark parseRecord(String str)
  {
    Bookmark thisBookmark = null;
    int position = str.indexOf("`/`");
    
    // The first eight separated fields map, in order, to title, url, method, enctype, charset and
    // the three flags.
    String[] fields = new String[8];
    if (position >= 0) {
      try
      {
        int index = 0;
        while ((index < fields.length) && ((position = str.indexOf("`/`")) >= 0))
        {
          fields[index] = str.substring(0, position);
          str = str.substring(position + "`/`".length());
          index++;
        }
        Vector parameters = null;
        // The text left after the fixed fields is read as parameters only if a separator appears
        // after at least one character.
        if ((str != null) && (str.length() > 0) && (str.indexOf("`/`") > 0))
        {
          parameters = new Vector();
          while ((position = str.indexOf("`/`")) >= 0)
          {
            String pair = str.substring(0, position);
            str = str.substring(position + "`/`".length());
            
            // A pair without "$" stops reading further parameters; the pairs already read are
            // kept.
            if ((position = pair.indexOf("$")) < 0) {
              break;
            }
            // The name ends at the first "$", so a name cannot contain it but a value may. For
            // example "q$a$b" gives name "q" and value "a$b".
            String name = pair.substring(0, position);
            pair = pair.substring(position + 1);
            parameters.addElement(new NameValue(name, pair));
          }
        }
        thisBookmark = new Bookmark();
        thisBookmark.title = fields[0];
        thisBookmark.url = fields[1];
        thisBookmark.formMethod = fields[2];
        thisBookmark.formEnctype = fields[3];
        thisBookmark.formCharset = fields[4];
        
        // A flag is true only for the exact text "true". A missing field leaves null here, the
        // exception is caught below, and the partly filled bookmark is still returned.
        thisBookmark.locked = fields[5].equals("true");
        thisBookmark.visited = fields[6].equals("true");
        thisBookmark.isWapMode = fields[7].equals("true");
        // parameters stays null when no pairs were parsed, and matches treats null differently
        // from an empty array.
        if ((parameters != null) && (parameters.size() > 0))
        {
          thisBookmark.parameters = new NameValue[parameters.size()];
          parameters.copyInto(thisBookmark.parameters);
          parameters.removeAllElements();
        }
      }
      catch (Exception e) {}
    }
    return thisBookmark;
  }
  
  public static final boolean matches(Bookmark thisBookmark, String url, 
    String formMethod, String formEnctype, String formCharset, NameValue[] parameters, boolean staticOnly)
  {
    try
    {
      if (thisBookmark == null) {
        return false;
      }
      String thisUrl = thisBookmark.url;
      String thisMethod = thisBookmark.formMethod;
      String thisCharset = thisBookmark.formCharset;
      String thisEnctype = thisBookmark.formEnctype;
      // Nulls on both sides become empty strings so the comparisons below can call equals
      // directly.
      if (thisUrl == null) {
        thisUrl = "";
      }
      if (thisMethod == null) {
        thisMethod = "";
      }
      if (thisCharset == null) {
        thisCharset = "";
      }
      if (thisEnctype == null) {
        thisEnctype = "";
      }
      if (url == null) {
        url = "";
      }
      if (formMethod == null) {
        formMethod = "";
      }
      if (formEnctype == null) {
        formEnctype = "";
      }
      if (formCharset == null) {
        formCharset = "";
      }
      if ((thisBookmark == null) || (
        (!thisUrl.equals(url)) && (!(new StringBuffer().append(thisUrl).append("/").toString().equals(url))) && (!thisUrl.equals(new StringBuffer().append(url).append("/").toString())))) {
        return false;
      }
      // With staticOnly, a bookmark whose URL has a "?" or starts with javascript in any letter
      // case never matches.
      if ((staticOnly) && (thisUrl.indexOf("?") >= 0)) {
        return false;
      }
      if ((staticOnly) && (thisUrl.toLowerCase().startsWith("javascript"))) {
        return false;
      }
      if ((!thisMethod.equals(formMethod)) || (!thisEnctype.equals(formEnctype)) || (!thisCharset.equals(formCharset))) {
        return false;
      }
      // Two null arrays match. One null array, or arrays of different lengths, do not, so an empty
      // array never matches a null one.
      if ((thisBookmark.parameters == null) || (parameters == null) || (parameters.length != thisBookmark.parameters.length))
      {
        if ((thisBookmark.parameters == null) && (parameters == null)) {
          return true;
        }
        return false;
      }
      boolean mismatch = false;
      int index = 0;
      // Pairs are compared by position, so the same pairs in another order do not match. A null
      // name or value throws, and the catch turns that into false.
      while (index < parameters.length)
      {
        if ((!parameters[index].name.equals(thisBookmark.parameters[index].name)) || 
          (!parameters[index].value.equals(thisBookmark.parameters[index].value)))
        {
          mismatch = true;
          break;
        }
        index++;
      }
      if (!mismatch) {
        return true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // A null title is written as Unnamed, so it comes back non-null after parsing. Other null
    // strings become empty fields.
    buffer.append(title == null ? "Unnamed" : title);
    buffer.append("`/`");
    buffer.append(url == null ? "" : url);
    buffer.append("`/`");
    buffer.append(formMethod == null ? "" : formMethod);
    buffer.append("`/`");
    buffer.append(formEnctype == null ? "" : formEnctype);
    buffer.append("`/`");
    buffer.append(formCharset == null ? "" : formCharset);
    buffer.append("`/`");
    buffer.append(locked ? "true" : "false");
    buffer.append("`/`");
    buffer.append(visited ? "true" : "false");
    buffer.append("`/`");
    buffer.append(isWapMode ? "true" : "false");
    buffer.append("`/`");
    // Null array entries are skipped. Each pair is written as name, "$", value and the separator,
    // which is the form parseRecord reads back.
    if (parameters != null) {
      for (int index = 0; index < parameters.length; index++) {
        if (parameters[index] != null)
        {
          buffer.append(parameters[index].name);
          buffer.append('$');
          buffer.append(parameters[index].value);
          buffer.append("`/`");
        }
      }
    }
    buffer.append("`#`");
    return buffer.toString();
  }
}
