import java.util.Hashtable;
import java.util.Vector;

public final class Bookmark
{
  public String title;
  public String url;
  public String protocol;
  public String host;
  public String path;
  public boolean locked;
  public boolean visited;
  public boolean starred;
  public NameValue[] parameters;
  public Hashtable attributes;
  public String notes;
  
  public Bookmark() {}
  
  public static final Bookmark[] parseAll(String serializedBookmarks)
  {
    Bookmark[] firstTryBookmarks = new Bookmark[8];
    try
    {
      int index = 0;
      int position = 0;
      while ((serializedBookmarks != null) && ((position = serializedBookmarks.indexOf("`#`")) > 0)) {
        String record = serializedBookmarks.substring(0, position);
        serializedBookmarks = serializedBookmarks.substring(position + 3);
        firstTryBookmarks[(index++)] = parseRecord(record);
      }
    }
    catch (Exception e) {}
    return firstTryBookmarks;
  }
  
  private static Bookmark parseRecord(String str)
  {
    Bookmark thisBookmark = null;
    int position = str.indexOf("`/`");
    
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
        if ((str != null) && (str.length() > 0) && (str.indexOf("`/`") > 0))
        {
          parameters = new Vector();
          while ((position = str.indexOf("`/`")) >= 0)
          {
            String pair = str.substring(0, position);
            str = str.substring(position + "`/`".length());
            
            if ((position = pair.indexOf("$")) < 0) {
              break;
            }
            String name = pair.substring(0, position);
            pair = pair.substring(position + 1);
            parameters.addElement(new NameValue(name, pair));
          }
        }
        thisBookmark = new Bookmark();
        thisBookmark.title = fields[0];
        thisBookmark.url = fields[1];
        thisBookmark.protocol = fields[2];
        thisBookmark.host = fields[3];
        thisBookmark.path = fields[4];
        
        thisBookmark.locked = fields[5].equals("true");
        thisBookmark.visited = fields[6].equals("true");
        thisBookmark.starred = fields[7].equals("true");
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
    String protocol, String host, String path, NameValue[] parameters, boolean inexactMatchAllowed)
  {
    try
    {
      if (thisBookmark == null) {
        return false;
      }
      String thisUrl = thisBookmark.url;
      String thisProtocol = thisBookmark.protocol;
      String thisPath = thisBookmark.path;
      String thisHost = thisBookmark.host;
      if (thisUrl == null) {
        thisUrl = "";
      }
      if (thisProtocol == null) {
        thisProtocol = "";
      }
      if (thisPath == null) {
        thisPath = "";
      }
      if (thisHost == null) {
        thisHost = "";
      }
      if (url == null) {
        url = "";
      }
      if (protocol == null) {
        protocol = "";
      }
      if (host == null) {
        host = "";
      }
      if (path == null) {
        path = "";
      }
      if ((thisBookmark == null) || (
        (!thisUrl.equals(url)) && (!(new StringBuffer().append(thisUrl).append("/").toString().equals(url))) && (!thisUrl.equals(new StringBuffer().append(url).append("/").toString())))) {
        return false;
      }
      if ((inexactMatchAllowed) && (thisUrl.indexOf("?") >= 0)) {
        return false;
      }
      if ((inexactMatchAllowed) && (thisUrl.toLowerCase().startsWith("javascript"))) {
        return false;
      }
      if ((!thisProtocol.equals(protocol)) || (!thisHost.equals(host)) || (!thisPath.equals(path))) {
        return false;
      }
      if ((thisBookmark.parameters == null) || (parameters == null) || (parameters.length != thisBookmark.parameters.length))
      {
        if ((thisBookmark.parameters == null) && (parameters == null)) {
          return true;
        }
        return false;
      }
      boolean mismatch = false;
      int index = 0;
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
    buffer.append(title == null ? "Unnamed" : title);
    buffer.append("`/`");
    buffer.append(url == null ? "" : url);
    buffer.append("`/`");
    buffer.append(protocol == null ? "" : protocol);
    buffer.append("`/`");
    buffer.append(host == null ? "" : host);
    buffer.append("`/`");
    buffer.append(path == null ? "" : path);
    buffer.append("`/`");
    buffer.append(locked ? "true" : "false");
    buffer.append("`/`");
    buffer.append(visited ? "true" : "false");
    buffer.append("`/`");
    buffer.append(starred ? "true" : "false");
    buffer.append("`/`");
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
