public final class ItemState
{
  public boolean selected = false;
  public String label = "";
  public String value = "";
  public String extra = "";
  public int index = -1;
}
