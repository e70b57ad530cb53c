/**
 * Value holder; strings default empty and index defaults to -1.
 */
public final class ItemState
{
  public boolean isWapMode = false;
  public String label = "";
  public String value = "";
  public String catalog = "";
  public int index = -1;
}
